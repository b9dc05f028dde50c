/*
 * Builds one shared Retrofit for the app server. It uses OkHttp with common-header and request-log
 * interceptors, Gson from GsonProvider for bodies, and RxJava 2 call adapters. Callers get the
 * same instance each time and create their service interfaces from it.
 */
package com.example.qnjisuanqi;

import com.example.qnjisuanqi.utils.GsonProvider;

import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static Retrofit retrofit;

    /**
     * Synchronized, so two first callers cannot build two instances.
     */
    public static synchronized Retrofit getInstance() {
        // Built on the first call against Constants.baseUrl as it stands then, and reused after.
        // Calls subscribe on the io scheduler, so callers may subscribe from the main thread.
        if (retrofit == null) {
            // OkHttp runs application interceptors in the order they are added, so
            // RequestLogInterceptor gets the request as CommonHeaderInterceptor passes it on.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new CommonHeaderInterceptor())
                    .addInterceptor(new RequestLogInterceptor())
                    .build();
            // Retrofit's builder throws on a null base URL or on a path that does not end in "/".
            // In that case retrofit stays null and the next call tries again.
            retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(GsonProvider.get()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build();
        }
        return retrofit;
    }
}
