package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.content.Context;

/**
 * Questions about the platform a screen runs on.
 */
public class ActivityHelper {

    /**
     * Whether the platform holds the named theme family, e.g. "material" for Theme.Material.
     */
    public boolean supportsTheme(Context context, String themeName) {
        // "material" becomes "Theme.Material": only the first letter changes case, the rest is
        // used as given.
        String styleName = "Theme." + Character.toUpperCase(themeName.charAt(0)) + themeName.substring(1);
        // getIdentifier answers 0 when the platform has no style of that name.
        return context.getResources().getIdentifier(styleName, "style", "android") != 0;
    }
}
