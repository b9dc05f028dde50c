/*
 * Lazily creates one ApiService from the shared Retrofit instance, then returns that same object
 * afterwards.
 */
package com.example.qnjisuanqi;

public class NetworkManager {

    private static ApiService apiService;

    public static ApiService getApiService() {
        if (apiService == null) {
            apiService = RetrofitClient.getInstance().create(ApiService.class);
        }
        return apiService;
    }
}
