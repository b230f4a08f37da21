package com.lantavel.shakira;

import android.app.Activity;
import android.view.View;

/**
 * STAND-IN for the ad service the album screens show a banner from. There is no ad network here: loading a
 * banner leaves the screen's ad layout as it is, and refreshing does nothing.
 */
public final class AdManager
{
    private AdManager() {}


    /** Would load a banner into the screen's ad layout. */
    public static void loadBanner(Activity activity, View adLayout)
    {}


    /** Would have the next banner loaded anew. */
    public static void refresh()
    {}
}
