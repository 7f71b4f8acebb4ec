/*
 * Sells one in-app product through the Play billing library on behalf of MainActivity. The
 * constructor connects the client; when setup reports OK, the product details are queried and
 * stored, and any earlier purchase is restored. launchBillingFlow can start a purchase only after
 * those details have loaded. Results arrive in onPurchasesUpdated, which records the purchase,
 * passes its token to the activity through setConsentState, and then consumes it. productsLoaded
 * gates all of this and is cleared when the service disconnects.
 */
package net.obtalor.callblock.services;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import net.obtalor.callblock.activities.MainActivity;

/**
 * Billing service related functionality.
 */
public class BillingManager implements PurchasesUpdatedListener {

  /**
   * Written from billing callbacks and read from UI calls, hence volatile; it becomes true only
   * after the query returns a non-empty list of details.
   */
  private volatile boolean productsLoaded = false;
  private volatile Purchase purchase;
  private BillingClient billingClient;
  /**
   * Holds product details from the query, not completed purchases; launchBillingFlow uses the
   * first entry.
   */
  private final List<SkuDetails> purchases = new ArrayList<>();

  private final MainActivity activity;

  public BillingManager(MainActivity activity) {
    this.activity = activity;

    connectBillingClient();
  }

  private void acknowledgePurchase(final Purchase purchase) {
    // Nothing is consumed once the activity is gone, since the thank-you message needs a live
    // activity.
    if (!isActivityAlive()) return;

    ConsumeParams.Builder params = ConsumeParams.newBuilder();
    params.setPurchaseToken(purchase.getPurchaseToken());
    final ConsumeParams ackParams = params.build();

    activity.showMessage("Payment successful! Thank you. Just in case if in the future you will see any third-party ads again in this app (e.g. changing phones, re-installing the app or cleaning data) you can either choose to buy me another coffee :) or send a message to support@mail.example and we can help.", null);

    billingClient.consumeAsync(ackParams, new ConsumeResponseListener() {

      @Override
      public void onConsumeResponse(BillingResult ackResult, String requestToken) {
      }
    });
  }

  private boolean isActivityAlive() {
    boolean alive = activity != null && !activity.isFinishing();

    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
      return alive;

    // Same as alive && !isDestroyed(): a null or finishing activity gives false, and a live one
    // gives true only if it is not yet destroyed. isDestroyed exists only from API 17, hence the
    // version check above.
    return !alive || !activity.isDestroyed() ? alive : false;
  }

  private void queryPurchases() {
    List<String> skuList = new ArrayList<String>();
    skuList.add("callblock.a1026e9b249247db_9df7a2d288e0b0d5");

    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(skuList);
    params.setType("inapp");

    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {

      @Override
      public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Response code 0 is OK in the billing library; an error or an empty list leaves
        // productsLoaded false, so launchBillingFlow keeps refusing.
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
          productsLoaded = true;
          purchases.addAll(skuDetailsList);

          // The restore must run after productsLoaded is set, because restorePurchases does
          // nothing while that flag is false.
          restorePurchases();
        }
      }
    });
  }

  private void connectBillingClient() {
    // No new connection is made once details are loaded; an existing client is reused instead of
    // being rebuilt.
    if (productsLoaded)
      return;

    if (billingClient == null) {
      BillingClient.Builder builder = BillingClient.newBuilder(activity);
      builder.enablePendingPurchases();
      builder.setListener(this);
      billingClient = builder.build();
    }

    billingClient.startConnection(new BillingClientStateListener() {

      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
          // The BillingClient is ready.
          queryPurchases();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Clearing the flag makes launchBillingFlow report billing as unavailable.
        productsLoaded = false;
      }
    });
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (!isActivityAlive())
      return;

    // Only the first purchase in the list is examined.
    if (billingResult.getResponseCode() == 0 && purchases != null && !purchases.isEmpty()) {
      final Purchase purchase = purchases.get(0);
      // State 1 is PURCHASED in the billing library; any other state, such as pending, only shows
      // a message and stores nothing.
      if (1 == purchase.getPurchaseState()) { //success

        // The activity receives the token before the purchase is consumed below.
        activity.setConsentState(false, purchase.getPurchaseToken());

        this.purchase = purchase;

        acknowledgePurchase(purchase);
      } else {
        activity.showMessage("Payment not completed (" + "pending)", null);
      }
    } else if (billingResult.getResponseCode() == 1) {
      // Code 1 is USER_CANCELED; every other failure gets the generic retry message.
      activity.showMessage("Payment cancelled.", null);
    } else {
      // Handle any other error codes.
      activity.showMessage("Failed to make a payment, please try again.", null);
    }
  }

  public boolean restorePurchases() {
    if (productsLoaded) {
      // Synchronous query of the purchases known to the client. As on the update path, only the
      // first entry is checked and it counts only in state 1. Returns true after handing its token
      // to the activity, and false when details are not loaded or nothing is owned.
      List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
      if (purchases != null && !purchases.isEmpty()) {
        final Purchase purchase = purchases.get(0);
        boolean purchased = 1 == purchase.getPurchaseState();
        if (purchased) {
          this.purchase = purchase;

          activity.setConsentState(false, purchase.getPurchaseToken());
          return true;
        }
      }
    }

    return false;
  }

  public String getPurchaseToken() {
    // Null until a purchase has been restored or completed in this instance.
    return purchase == null ? null : purchase.getPurchaseToken();
  }

  public void launchBillingFlow() {
    // A flow cannot be built without loaded product details, so the user is told to check the
    // connection instead.
    if (!productsLoaded || purchases.isEmpty())
      activity.showMessage("Billing service is not available. Please check if you have Internet connection and restart the app to try again.", null);
    else {
      BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
      // retrieve a value for "skuDetails" by calling querySkuDetailsAsync()
      params.setSkuDetails(purchases.get(0));
      final BillingFlowParams billingFlowParams = params.build();
      BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
      responseCode.getResponseCode();
    }
  }
}
