/*
 * Runs the app's start screen. onCreate sets up the layout and a notification channel, asks for
 * the runtime permissions and the call screening and call redirection roles, starts the call block
 * service and creates the billing manager. With ads off it loads the content at once. When loading
 * ends, the launch count goes up once per instance, and the consent hint is shown before the
 * rating prompt. Button taps open the other screens or start a purchase. setConsentState records
 * the ads choice that those later screens read.
 */
package net.obtalor.callblock.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import net.obtalor.callblock.R;
import net.obtalor.callblock.lists.ActionListener;
import net.obtalor.callblock.lists.CallBlockConfig;
import net.obtalor.callblock.services.BillingManager;
import net.obtalor.callblock.services.ServiceStarter;

/**
 * The start screen: opens the other screens, asks for what blocking needs and sells the ad-free
 * version.
 */
public class MainActivity extends AbstractCallBlockActivity {

    /**
     * Created in onCreate after the service is started, and used only by the buy button.
     */
    private BillingManager billingManager;

    /**
     * onCreate calls this directly only when ads are off.
     */
    @Override
    public void initContent() {
        task.execute(1500);
    }

    @Override
    void onLoadFinished(String result) {
        // The inherited handling runs first, so the launch logic below happens after it.
        super.onLoadFinished(result);
        // Once a launch, not again when the screen is recreated.
        if (started) return;
        started = true;
        // The pre-increment stores the new count; for example, a count of 2 becomes 3, as the
        // launch test expects on the third launch.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("launch-count-x", ++launchCount).apply();
        // The rating prompt is chained to the consent hint's action, so it can only follow that
        // hint and never shows alone.
        showConsentDialog("app-consent-hint-1", new ActionListener() {
            @Override
            public void onAction(Object... params) {
                maybeShowRatingPrompt(null);
            }
        });
    }

    public void onButtonClick(View view) {
        // Taps are ignored while the progress bar shows, so no screen opens and no purchase starts
        // during loading.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.btn_buy) {
            billingManager.launchBillingFlow();
            return;
        }
        // Any id not matched here, such as btn_viewLogs, falls through to the blocked calls log.
        final Class<?> screen = id == R.id.btn_incoming ? IncomingActivity.class
                : id == R.id.btn_outgoing ? OutgoingActivity.class
                : id == R.id.allowedBtn ? AllowedNumsActivity.class : BlockedCallsActivity.class;
        final Intent intent = new Intent(this, screen);
        // Each opened screen receives this screen's popup ads choice.
        intent.putExtra("showPopupAds", showPopupAds);
        startActivity(intent);
    }

    /**
     * Keeps the ads choice for every screen opened from now on; a purchase turns ads off.
     */
    public void setConsentState(boolean enabled, String purchaseToken) {
        // The choice is written to the default preferences so that screens opened later read it,
        // and the field keeps it for this screen.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(CallBlockConfig.adsEnabledKey, enabled).apply();
        this.adsEnabled = enabled;
        // Only turning ads off changes the button label; turning them on leaves the label as it
        // is.
        if (!enabled) {
            ((Button) findViewById(R.id.btn_buy)).setText(R.string.btn_buy_just_coffee);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        progressBar = findViewById(R.id.progressBar_main);

        // Notification channels exist only from API 26, so older systems skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "internal-9adb6c083a384885bc5bdcf5d7e9cb8a", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        loadPackageInfo();
        requestMissingPermissions(CallBlockConfig.requiredPermissions(), 1, null);
        // Without these roles the system binds neither the call screening nor the call redirection
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final RoleManager roleManager = getSystemService(RoleManager.class);
            // Each role that is not held gets its own request with code 2, so up to two role
            // screens can start.
            for (String role : new String[]{RoleManager.ROLE_CALL_SCREENING, RoleManager.ROLE_CALL_REDIRECTION}) {
                if (!roleManager.isRoleHeld(role)) {
                    startActivityForResult(roleManager.createRequestRoleIntent(role), 2);
                }
            }
        }
        new ServiceStarter(this).startCallBlockService();
        billingManager = new BillingManager(this);

        // With ads on, the content is not loaded from here.
        if (!adsEnabled) {
            initContent();
        }
    }
}
