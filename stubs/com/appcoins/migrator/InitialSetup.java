// Stand-in for the wallet billing SDK's start-up: no wallet service is reached, so it does nothing.
package com.appcoins.migrator;

import android.app.Application;
import android.content.Context;

public class InitialSetup {

    public static void startPOA(Application application, Context context) {
    }
}
