/*
 * Gathers GDPR ad consent with the Google consent SDK for one activity and decides whether
 * personalized ads are used. create builds the manager and requests consent info; the first update
 * builds and loads the consent form. The form's load, close and error callbacks each settle
 * personalizedAdsEnabled, store it in shared preferences and call initContent on the activity. A
 * flag kept in preferences decides whether the form is shown on this start. The constructor reads
 * and clears it, and only a failure sets it again, so the prompt returns on the next start.
 * loadConsentForm lets the user open the form on demand.
 */
package net.obtalor.callblock.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

import net.obtalor.callblock.activities.AbstractCallBlockActivity;
import net.obtalor.callblock.lists.CallBlockConfig;
import net.obtalor.callblock.text.StringUtils;

/**
 * User consent related functionality with GDPR compliance.
 */
public class ConsentManager {

  private volatile boolean personalizedAdsEnabled;
  /**
   * True once the user asks for the form through loadConsentForm; it lets the form open outside
   * the EEA and makes EEA errors visible to the user.
   */
  private volatile boolean consentFormRequested;
  /**
   * False until the first choice is settled in this instance, which forces the first save and
   * initContent even when the value matches the stored one.
   */
  private volatile boolean consentUpdated;
  private volatile boolean consentAvailable = true;
  private volatile boolean showConsentOnStartup;
  private final AbstractCallBlockActivity activity;
  private ConsentForm consentForm;
  private ConsentInformation consentInformation;
  private ProgressDialog progressDialog;

  private ConsentManager(AbstractCallBlockActivity activity) {
    this.activity = activity;

    SharedPreferences prefs = activity.getSharedPreferences(CallBlockConfig.prefsName, Activity.MODE_PRIVATE);
    // Defaults to true, so the first start after install prompts the user.
    showConsentOnStartup = prefs.getBoolean("showConsentOnStartup", true);

    //reset and don't show prompt on next start
    prefs.edit().putBoolean("showConsentOnStartup", false).apply();
  }

  private void showProgress(String msg) {
    if (isActivityUsable(activity)) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setTitle(msg);
      progressDialog.setMessage(msg);
      progressDialog.setCancelable(true);
      progressDialog.show();
    }
  }

  private void hideProgress() {
    if (isActivityUsable(activity) && progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  private void savePersonalizedAdsPref() {
    // commit writes synchronously, unlike the apply in the constructor.
    activity.getSharedPreferences(CallBlockConfig.prefsName, Activity.MODE_PRIVATE).edit().putBoolean("personalizedAdsEnabled", personalizedAdsEnabled).commit();
  }

  public static ConsentManager create(AbstractCallBlockActivity activity) {
    log("create");

    ConsentManager manager = new ConsentManager(activity);
    manager.requestConsentInfo();

    return manager;
  }

  private boolean getSavedBoolean(String key, boolean defaultValue) {
    return activity.getSharedPreferences(CallBlockConfig.prefsName, Activity.MODE_PRIVATE)
        .getBoolean(key, defaultValue);
  }

  private void requestConsentInfo() {
    // Only the first call does any work, so consent info is requested once per manager.
    if (consentInformation != null)
      return;

    consentInformation = ConsentInformation.getInstance(activity);
    String[] publisherIds = {"pub-0000000000000000"};
    consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
      @Override
      public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        log("onConsentInfoUpdated: " + consentStatus);

        // With no form yet, the form's load callback settles the choice; once a form exists, the
        // status is applied directly.
        if (consentForm == null)
          showConsentForm();
        else {
          //get location
          boolean inEEA = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
          // Example: with status UNKNOWN, a user outside the EEA gets true and a user inside gets
          // false; NON_PERSONALIZED gives false everywhere.
          if (ConsentStatus.NON_PERSONALIZED == consentStatus) {
            personalizedAdsEnabled = false;
          } else {
            //personalized when chosen, or when outside the EEA
            personalizedAdsEnabled = ConsentStatus.PERSONALIZED == consentStatus || !inEEA;
          }

          // Example: stored true, computed true and consentUpdated already true means the save and
          // the content reload are skipped; any change, or the first settlement, does both.
          if ((getSavedBoolean("personalizedAdsEnabled", false) != personalizedAdsEnabled) || !consentUpdated) {
            consentUpdated = true;
            savePersonalizedAdsPref();
            activity.initContent();
          }
        }
      }

      @Override
      public void onFailedToUpdateConsentInfo(String errorDescription) {
        log("onFailedToUpdateConsentInfo: " + errorDescription);
        // On failure the saved or location-based default applies, and the prompt is armed again
        // for the next start.
        applyConsentResult(true);
      }
    });
  }

  private void showConsentForm() {
    URL privacyUrl;
    try {
      privacyUrl = new URL("https://privacy.example/p/privacy-policy.html");
    } catch (MalformedURLException e) {
      activity.showMessage("Something went wrong, please restart the app to try again", null);
      return;
    }

    consentForm = new ConsentForm.Builder(activity, privacyUrl).withListener(new ConsentFormListener() {
      @Override
      public void onConsentFormLoaded() {
        log("onConsentFormLoaded");

        hideProgress();
        // Outside the EEA the form opens only when the user asked for it; otherwise the saved or
        // default choice applies without a prompt.
        if (consentForm != null && showConsentOnStartup) {
          boolean inEea = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
          if (inEea || consentFormRequested) {
            // Cleared so that a later reload of the same form does not open it again unless
            // loadConsentForm sets it.
            showConsentOnStartup = false;
            consentForm.show();
          } else {
            applyConsentResult(false);
          }
        } else {
          applyConsentResult(false);
        }
      }

      @Override
      public void onConsentFormOpened() {
        log("onConsentFormOpened");
      }

      @Override
      public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        log("onConsentFormClosed: " + consentStatus);
        boolean saved = getSavedBoolean("personalizedAdsEnabled", false);

        // Anything other than PERSONALIZED, including UNKNOWN or a preference for ad-free, counts
        // as non-personalized.
        personalizedAdsEnabled = ConsentStatus.PERSONALIZED == consentStatus;

        if ((saved != personalizedAdsEnabled) || !consentUpdated) {
          consentUpdated = true;
          savePersonalizedAdsPref();
          // The SDK status is stored only under the same change-or-first rule as in the update
          // callback.
          consentInformation.setConsentStatus(consentStatus);
          activity.initContent();
        }
      }

      @Override
      public void onConsentFormError(String errorDescription) {
        log("onConsentFormError: " + errorDescription);

        hideProgress();

        String error;
        // An error that mentions the EEA or an unknown location means consent does not apply:
        // defaults are applied, consent is marked unavailable, and the user is told only if they
        // asked for the form.
        if (StringUtils.isNotBlank(errorDescription) && (errorDescription.contains("EEA") || errorDescription.contains("unknown"))) {
          applyConsentResult(false);
          consentAvailable = false;
          if (!consentFormRequested)
            return;

          error = "Not applicable";
        } else {
          error = "Failed to load consent form, please try again.";
          // Any other error arms the startup prompt again through saveForNextTime.
          applyConsentResult(true);
        }

        activity.showMessage(error, null);
      }
    }).withPersonalizedAdsOption()
        .withNonPersonalizedAdsOption().build();

    consentForm.load();
  }

  private boolean isActivityUsable(AbstractCallBlockActivity activity) {
    boolean outcome = activity != null && !activity.isFinishing();
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
      return outcome;

    // isDestroyed exists only from API 17, hence the check above.
    return outcome && !activity.isDestroyed();
  }

  private static void log(String msg) {
  }

  private void applyConsentResult(boolean saveForNextTime) {
    // The saved choice wins; with nothing saved, the default is true only outside the EEA, so a
    // first-time user in the EEA gets false.
    boolean inEEA = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();

    log("ConsentRequired: " + inEEA);

    //the saved choice wins, otherwise personalized only outside the EEA
    personalizedAdsEnabled = getSavedBoolean("personalizedAdsEnabled", !inEEA);
    activity.initContent();
    if (saveForNextTime) {
      // Sets the flag that the constructor clears, so the form is tried again on the next start.
      activity.getSharedPreferences(CallBlockConfig.prefsName, Activity.MODE_PRIVATE).edit().putBoolean("showConsentOnStartup", true).commit();
    }
  }

  public void loadConsentForm() {
    showProgress("Please wait");
    // When the form is built here, showConsentForm also starts a load.
    if (consentForm == null)
      showConsentForm();

    consentFormRequested = true;
    showConsentOnStartup = true; //controls whether the consent form is actually shown or not
    // Loading is asynchronous, so onConsentFormLoaded sees both flags already set and opens the
    // form even outside the EEA.
    consentForm.load();
  }

  public boolean isPersonalizedAdsEnabled() {
    return personalizedAdsEnabled;
  }

  public boolean isConsentAvailable() {
    return consentAvailable;
  }
}
