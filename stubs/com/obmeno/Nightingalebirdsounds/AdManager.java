// Stand-in for the app's ad service, which is not rebuilt here: it loads and shows no ad.
package com.obmeno.Nightingalebirdsounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /**
     * Leaves the ad slot empty and collapsed.
     */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void prepareAds() {
    }
}
