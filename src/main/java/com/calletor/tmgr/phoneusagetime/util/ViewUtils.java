/*
 * Sets a view's background drawable through whichever View method the running API level provides.
 */
package com.calletor.tmgr.phoneusagetime.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ViewUtils {

    /**
     * setBackground exists from API 16. Older releases need setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    public static void setBackground(View view, Drawable drawable) {
        // JELLY_BEAN is API 16, so releases up to 15 take the older call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
}
