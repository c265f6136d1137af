package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

/**
 * The custom views' attribute sets.
 */
public class ViewAttributes {

    public static class Styleable {
        /** 0 fixed-dimension flags, 1 height ratio, 2 anchor view id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
