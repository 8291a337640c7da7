package com.taldatec.wassalny_benha_driver.utils;

public final class MathUtilKt {

    private MathUtilKt() {
    }

    /**
     * The nearest multiple of 0.5, for example 15.3 gives 15.5 and 15.2 gives 15.0.
     */
    public static float roundToHalf(float x) {
        return Math.round(x * 2) / 2f;
    }

    /**
     * The nearest whole number, halves rounding up.
     */
    public static float roundToInt(float x) {
        return Math.round(x);
    }
}
