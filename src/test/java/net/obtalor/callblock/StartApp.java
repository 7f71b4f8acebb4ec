package net.obtalor.callblock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import net.obtalor.callblock.activities.AbstractCallBlockActivity;
import net.obtalor.callblock.activities.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric as its launcher would and prints what its first screen shows
 * (README: mvn -B -q test -Dtest=StartApp). On the first start the ad consent form is answered
 * with its first option, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final AbstractCallBlockActivity screen = (AbstractCallBlockActivity) Host.open(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        final Object consent = Host.answerConsentForm(0);
        if (consent != null) System.out.println("Ad consent form answered: " + consent);
        Host.finishLoading(screen);
        System.out.println("App " + app.getClass().getSimpleName() + ", screen " + screen.getClass().getSimpleName() + ":");
        System.out.print(Host.describe(screen.getWindow().getDecorView()));
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
