package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

public class ObjectUtils {

    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        // a == b covers both being null; a is checked for null before equals is called.
        return a == b || (a != null && a.equals(b));
    }
}
