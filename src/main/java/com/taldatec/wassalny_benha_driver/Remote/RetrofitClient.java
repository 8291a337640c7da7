/*
 * Caches one Retrofit instance with a Gson converter and rebuilds it only when called with a base
 * URL different from the cached one.
 */
package com.taldatec.wassalny_benha_driver.Remote;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static Retrofit retrofit = null;
    private static String retrofitBaseUrl = null;

    public static Retrofit getClient(String baseUrl) {
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }
}
