package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import java.util.Locale;

public class TimeFormat {

    /** Milliseconds as m:ss, or h:mm:ss from an hour on, e.g. 65000 gives "1:05". */
    public static String format(int millis) {
        // Division truncates: 59999 gives "0:59", and 3661000 gives "1:01:01".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
