// Stand-in for the ad service's mediation adapter: only its class names the request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
