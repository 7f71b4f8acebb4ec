/*
 * With ads on, a screen's content stays hidden until the consent form is answered. Option 1 stores
 * personalizedAdsEnabled as false in callblock-cfg and makes ad requests carry npa "1". Option 0
 * stores true, and requests then carry no AdMob extras. Only the first screen asks; a later screen
 * loads with the stored choice and no form.
 */
package net.obtalor.callblock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;

import net.obtalor.callblock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** With ads on, each screen's content loads once ConsentManager answers (J4). */
@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {

    /**
     * The file in which the consent answer is kept.
     */
    private final SharedPreferences cfg = RuntimeEnvironment.getApplication().getSharedPreferences("callblock-cfg", Context.MODE_PRIVATE);

    @Test
    public void firstStartAsksForConsentLaterStartsDoNot() throws Exception {
        final IncomingActivity first = Host.open(IncomingActivity.class, null);
        // Runs the main looper so that the consent dialog gets shown.
        Host.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The first checkbox stays hidden while the form waits for an answer.
        assertEquals(View.GONE, first.findViewById(R.id.chk1).getVisibility());
        Host.answerConsentForm(1);
        Host.finishLoading(first);
        assertEquals(View.VISIBLE, first.findViewById(R.id.chk1).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.adview_incoming_top).getVisibility());
        // The default is true, so only a stored false passes.
        assertFalse(cfg.getBoolean("personalizedAdsEnabled", true));
        assertEquals("1", first.buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // Clears the recorded dialogs so that the null check below sees only dialogs from the
        // second screen.
        ShadowAlertDialog.reset();
        final BlockedCallsActivity later = Host.open(BlockedCallsActivity.class, null);
        Host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Host.finishLoading(later);
        assertEquals(View.VISIBLE, later.findViewById(R.id.clearLogBtn).getVisibility());
        assertEquals("1", later.buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void personalisedAdsAskForNoExtras() throws Exception {
        final OutgoingActivity screen = Host.open(OutgoingActivity.class, null);
        Host.answerConsentForm(0);
        Host.finishLoading(screen);
        // The default is false, so only a stored true passes.
        assertTrue(cfg.getBoolean("personalizedAdsEnabled", false));
        assertNull(screen.buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
