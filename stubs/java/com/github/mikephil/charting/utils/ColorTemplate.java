// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.utils;

/** Colour lists picked for this stand-in; the callers index COLORFUL_COLORS up to 4. */
public class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {
            0xFFC0392B, 0xFFE67E22, 0xFF27AE60, 0xFF2980B9, 0xFF8E44AD
    };

    public static final int[] VORDIPLOM_COLORS = {
            0xFFF4D03F, 0xFF82E0AA, 0xFF85C1E9, 0xFFF1948A, 0xFFD7BDE2
    };
}
