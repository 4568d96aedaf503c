package com.evlavo.rdhome;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client for the shop's API. The base URL can be pointed elsewhere with the system
 * property "rdhome.base_url"; callbacks always run on the main thread.
 */
public class RetrofitClient {

    private static final String BASE_URL = "https://furniture-shop.example/";

    private static ApiService apiService;
    private static String builtFor;

    public static synchronized ApiService getApiService() {
        String baseUrl = System.getProperty("rdhome.base_url", BASE_URL);
        if (apiService == null || !baseUrl.equals(builtFor)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            apiService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(ApiService.class);
            builtFor = baseUrl;
        }
        return apiService;
    }
}
