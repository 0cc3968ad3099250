package com.norrenor.appguard;

import android.content.Context;

/**
 * Stand-in for in-app billing, which is not rebuilt here: no purchase can be made. It answers from
 * the "IAB" purchase record, which nothing in the app writes, so every product reads as unpaid.
 */
public class IAB {
    public static boolean isPurchased(String sku, Context context) {
        return context.getSharedPreferences("IAB", Context.MODE_PRIVATE).getBoolean(sku, false);
    }
}
