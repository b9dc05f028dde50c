// Stand-in for the Tencent GDT action SDK's ChannelType.
package com.qq.gdt.action;

public enum ChannelType {
    CHANNEL_TENCENT
}
