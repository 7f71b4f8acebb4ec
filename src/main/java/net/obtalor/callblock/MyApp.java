/*
 * Application subclass whose onCreate first hands the application context to the billing SDK's
 * WalletUtils, then calls InitialSetup.startPOA, then loads the AsyncTask class by name while
 * ignoring any failure, and only then runs super.onCreate().
 */
package net.obtalor.callblock;

import android.app.Application;

import com.appcoins.migrator.InitialSetup;
import com.appcoins.sdk.billing.helpers.WalletUtils;

public class MyApp extends Application {

    public void launchPOA() {
        InitialSetup.startPOA(this, getApplicationContext());
    }

    @Override
    public void onCreate() {
        //set context for sdk to work
        setApplicationContextSDK();

        launchPOA();

        // Preload the AsyncTask class
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        super.onCreate();
    }

    public void setApplicationContextSDK() {
        WalletUtils.setContext(getApplicationContext());
    }
}
