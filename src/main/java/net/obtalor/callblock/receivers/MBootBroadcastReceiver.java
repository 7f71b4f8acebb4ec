/*
 * Starts the call block service through ServiceStarter when the device finishes booting; a null
 * intent or any other action is ignored.
 */
package net.obtalor.callblock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.obtalor.callblock.text.StringUtils;
import net.obtalor.callblock.services.ServiceStarter;

public class MBootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && StringUtils.equalsIgnoreCaseTrimmed(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) { // after boot completed setup is handled
            ServiceStarter serviceStarter = new ServiceStarter(context);

            serviceStarter.startCallBlockService();
        }
    }
}
