package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's playback settings, kept in its default preferences.
 */
public class PodcastPreferences {

    /** The player type the user chose; STREAM until one is chosen. */
    public static PlayerType getPlayerType(Context context) {
        // "<package>_preferences" in private mode is the file that PreferenceManager's default
        // preferences use.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name is not a PlayerType constant.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
