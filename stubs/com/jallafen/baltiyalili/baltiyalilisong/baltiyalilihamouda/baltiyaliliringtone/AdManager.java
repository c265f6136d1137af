/*
 * Stand-in for the ad service the app was built with (not rebuilt here). It shows no ad.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /** Would place a banner in the layout; the stand-in shows none. */
    static void showBanner(Activity activity, LinearLayout layout) {
    }

    /** Would reload the banner; the stand-in has none. */
    static void refresh() {
    }
}
