// Stand-in for the AppBrain banner view; it shows no ad.
package com.appbrain;

import android.content.Context;
import android.widget.FrameLayout;

public class AppBrainBanner extends FrameLayout {

    public AppBrainBanner(Context context) {
        super(context);
    }
}
