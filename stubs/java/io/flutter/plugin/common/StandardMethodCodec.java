// Stand-in for Flutter's StandardMethodCodec: values pass through the hub as Java objects.
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }
}
