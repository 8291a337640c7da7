package com.taldatec.wassalny_benha_driver.Remote;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FCMClient {

    private static Retrofit retrofit = null;
    private static String retrofitBaseUrl = null;

    /**
     * The system property fcm.base.url, when set, replaces baseUrl (for runs against a local
     * server). It must end with "/".
     */
    public static Retrofit getClient(String baseUrl) {
        String url = System.getProperty("fcm.base.url", baseUrl);
        if (retrofit == null || !url.equals(retrofitBaseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            retrofitBaseUrl = url;
        }
        return retrofit;
    }
}
