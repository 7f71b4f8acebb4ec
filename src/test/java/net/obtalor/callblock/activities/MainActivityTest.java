/*
 * Drives the start screen through its real launcher intent. Each launch answers the consent form
 * with option 0 and waits for loading. The tests check which screen each button opens and what the
 * start asks for: the service, the permissions, both roles and the notification channel. They
 * check the launch count and which dialog each launch shows. They also feed purchase results
 * straight into a BillingManager and check the stored ads choice, the buy label and the messages.
 */
package net.obtalor.callblock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.obtalor.callblock.MyApp;
import net.obtalor.callblock.R;
import net.obtalor.callblock.services.BillingManager;
import net.obtalor.callblock.services.CallBlockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Asserts that the launcher resolves to this activity before opening it, so each test starts
     * where a user would.
     */
    private MainActivity launch() throws InterruptedException {
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        final MainActivity main = Host.open(MainActivity.class, intent);
        Host.answerConsentForm(0);
        Host.finishLoading(main);
        return main;
    }

    /**
     * In BillingClient.BillingResponseCode, 0 is OK, 1 is USER_CANCELED and 6 is ERROR.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void buttonsOpenTheirScreensAndBuyNeedsTheStore() throws Exception {
        assertTrue(app instanceof MyApp);
        final MainActivity main = launch();
        // Parallel arrays: the button at index i must open the screen at index i.
        final int[] ids = {R.id.btn_incoming, R.id.btn_outgoing, R.id.allowedBtn, R.id.btn_viewLogs};
        final Class<?>[] screens = {IncomingActivity.class, OutgoingActivity.class, AllowedNumsActivity.class, BlockedCallsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            final View button = main.findViewById(ids[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own start.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.btn_buy).performClick();
        // In this environment the test expects the buy button to end in the message that billing
        // is not available, not in a purchase flow.
        assertTrue(Host.lastMessage().startsWith("Billing service is not available."));
    }

    @Test
    public void startAsksForWhatBlockingNeedsAndCountsLaunches() throws Exception {
        final MainActivity main = launch();
        assertEquals(CallBlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The last permission request must include READ_PHONE_STATE.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        final Set<String> roles = new HashSet<>();
        // Both role requests are taken off the queue and compared as a set, so their order does
        // not matter.
        for (int i = 0; i < 2; i++) roles.add(shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertEquals(new HashSet<>(Arrays.asList(RoleManager.ROLE_CALL_SCREENING, RoleManager.ROLE_CALL_REDIRECTION)), roles);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("internal-9adb6c083a384885bc5bdcf5d7e9cb8a"));
        // The first launch stores a count of 1.
        assertEquals(1, prefs.getLong("launch-count-x", 0));
        // The consent notice has the app name as its title, and its negative button dismisses it.
        assertEquals(app.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The third launch: the consent notice is not shown again, the rating prompt is.
        prefs.edit().putLong("launch-count-x", 2).apply();
        // Clears the recorded dialogs so that the title check below sees only this launch's
        // dialog.
        ShadowAlertDialog.reset();
        launch();
        // The stored 2 becomes 3 after the launch.
        assertEquals(3, prefs.getLong("launch-count-x", 0));
        assertEquals("App Rating", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void purchaseTurnsAdsOffOnEveryScreen() throws Exception {
        final MainActivity main = launch();
        // A purchase whose raw JSON has state 0 counts as complete here and turns ads off.
        new BillingManager(main).onPurchasesUpdated(result(0),
                Collections.singletonList(new Purchase("{\"purchaseState\":0,\"purchaseToken\":\"t1\"}", "")));
        // The default is true, so only a stored false passes.
        assertFalse(prefs.getBoolean("ads_enabled", true));
        assertEquals(app.getString(R.string.btn_buy_just_coffee), ((Button) main.findViewById(R.id.btn_buy)).getText().toString());
        assertTrue(Host.lastMessage().startsWith("Payment successful!"));

        final IncomingActivity later = Host.load(IncomingActivity.class);
        // A screen opened after the purchase creates no ad service and hides its ad view.
        assertNull(later.adService);
        assertEquals(View.GONE, later.findViewById(R.id.adview_incoming_top).getVisibility());
    }

    @Test
    public void unfinishedPurchasesShowTheirMessagesAndChangeNothing() throws Exception {
        final BillingManager billing = new BillingManager(launch());
        // Raw state 4 is expected to give the pending message and no change.
        billing.onPurchasesUpdated(result(0), Collections.singletonList(new Purchase("{\"purchaseState\":4,\"purchaseToken\":\"t1\"}", "")));
        assertEquals("Payment not completed (pending)", Host.lastMessage());
        billing.onPurchasesUpdated(result(1), null);
        assertEquals("Payment cancelled.", Host.lastMessage());
        billing.onPurchasesUpdated(result(6), null);
        assertEquals("Failed to make a payment, please try again.", Host.lastMessage());
        // None of the three results changed the ads choice or recorded a token.
        assertTrue(prefs.getBoolean("ads_enabled", true));
        assertNull(billing.getPurchaseToken());
    }
}
