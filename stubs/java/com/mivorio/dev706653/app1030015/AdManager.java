// Stand-in for the ad network, which this project does not include. It shows no ads: the banner
// layout stays empty and resume() does nothing.
package com.mivorio.dev706653.app1030015;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into adLayout; the stand-in leaves it empty. */
    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ad network when a screen restarts; the stand-in has nothing to resume. */
    public static void resume() {
    }
}
