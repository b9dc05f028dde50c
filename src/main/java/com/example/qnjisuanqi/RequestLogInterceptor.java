/*
 * An OkHttp interceptor that times each call and writes one info log line per request, whether the
 * call returns or throws. The finally block reads the response or the caught IOException through
 * locals set in try and catch, and it masks the session access token before logging it.
 */
package com.example.qnjisuanqi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestLogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long startMs = System.currentTimeMillis();
        Response response = null;
        IOException error = null;
        try {
            response = chain.proceed(request);
            return response;
        } catch (IOException e) {
            error = e;
            throw e;
        } finally {
            // The cost covers the rest of the chain, including the network round trip. A non-IO
            // exception reaches this point with both response and error null, so it logs code=-
            // and no err part.
            long costMs = System.currentTimeMillis() - startMs;
            String token = SessionManager.accessToken();
            // Tokens longer than 12 characters keep their first 6 and last 4 characters; a
            // 20-character token logs as 6 characters, "...", and then 4 characters.
            if (token != null && token.length() > 12) {
                token = token.substring(0, 6) + "..." + token.substring(token.length() - 4);
            } else if (token != null && !token.isEmpty()) {
                // Short tokens cannot be partially shown without exposing most of them
                token = "***";
            }
            Log.i("NetReq", request.method() + " " + request.url()
                    + " code=" + (response == null ? "-" : response.code())
                    + " cost=" + costMs + "ms"
                    + " token=" + (token == null ? "" : token)
                    + " device=" + AppInfoCache.getDeviceUUID()
                    + (error == null ? "" : " err=" + error.getClass().getSimpleName()));
        }
    }
}
