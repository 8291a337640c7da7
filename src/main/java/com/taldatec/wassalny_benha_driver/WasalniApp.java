/*
 * Application class: forces an Arabic base locale, keeps a static application context, and
 * initialises Paper storage and the Common singleton at startup.
 */
package com.taldatec.wassalny_benha_driver;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;

import io.paperdb.Paper;

public class WasalniApp extends MultiDexApplication {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        WasalniApp.context = this;
        Paper.init(this);
        Common.getInstance();

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base,"ar"));

    }

    public static Context getAppContext() {
        return WasalniApp.context;
    }
}
