/*
 * An OkHttp interceptor that copies each outgoing request, adds the channel, version, os,
 * Authorization and deviceuuid headers, and passes the copy down the chain. Values come from
 * ChannelManager, AppInfoCache and SessionManager, and any header whose value is empty is skipped.
 * Builder.header replaces an existing header with the same name.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor：向所有请求注入统一 header（渠道 / 版本 / 系统类型 / token / deviceuuid）。
 */
public class CommonHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();

        // ✅ 渠道号：优先 manifest
        try {
            // getAppContext does not call ensure(), so before init it returns null. In that case
            // the code falls back to Constants.CHANNEL_NAME.
            Context ctx = AppInfoCache.getAppContext();
            String channel = null;
            if (ctx != null) {
                channel = ChannelManager.getChannel(ctx);
            }
            if (TextUtils.isEmpty(channel)) {
                channel = Constants.CHANNEL_NAME; // 兜底
            }
            if (!TextUtils.isEmpty(channel)) {
                builder.header("channel", channel);
            }
        } catch (Throwable ignore) {
            if (!TextUtils.isEmpty(Constants.CHANNEL_NAME)) {
                builder.header("channel", Constants.CHANNEL_NAME);
            }
        }

        // 系统与版本
        try {
            // getVersionName throws before init. That error is swallowed here, so only the version
            // header is left out.
            String ver = AppInfoCache.getVersionName();
            if (!TextUtils.isEmpty(ver)) builder.header("version", ver);
        } catch (Throwable ignore) {}
        builder.header("os", "android");

        // Authorization
        String token = SessionManager.accessToken();
        if (!TextUtils.isEmpty(token)) {
            builder.header("Authorization", "Bearer " + token);
        }

        // deviceuuid
        String deviceUUID = AppInfoCache.getDeviceUUID();
        if (!TextUtils.isEmpty(deviceUUID)) {
            builder.header("deviceuuid", deviceUUID);
        }


        return chain.proceed(builder.build());
    }
}
