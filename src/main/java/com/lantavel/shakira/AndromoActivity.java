package com.lantavel.shakira;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the album screens: the content view hook, the toolbar's title and colours, and Up to the parent
 * screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether a screen can navigate up to its parent. */
    public static class ActivityHelper
    {
        /** Whether the activity names a parent screen that is in the app; the style is the toolbar's style. */
        public boolean isReachable(Activity activity, String style)
        {
            if (!(activity instanceof AndromoActivity)) { return false; }
            final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0 && activity.getPackageManager().resolveActivity(
                    new Intent().setClassName(activity, parents[0]), 0) != null;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) { actionBar.setDisplayHomeAsUpEnabled(isParentReachable()); }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) { onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1); }
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            { onDelayedAdLoad(); }
        });
    }


    /** Sets the screen's layout. */
    protected abstract void setContentView();


    protected boolean isToolbarEnabled()
    { return true; }


    /** The toolbar's colour and the accent for it are known; -1 for the accent lets the screen derive it. */
    protected void onToolbarSwatchReady(int color, int accentColor)
    {}


    protected void setToolbarTitle(int resId)
    { setTitle(resId); }


    protected boolean isDetailActivity()
    { return false; }


    protected boolean isParentReachable()
    { return new ActivityHelper().isReachable(this, "material"); }


    /** The class names of the screens this one navigates up to, the nearest first. */
    public abstract String[] getParentClassNamesArray();


    protected boolean getHandleCustomWindowColor()
    { return false; }


    protected abstract String getActivityTypeForAnalytics();


    protected abstract String getActivityTitleForAnalytics();


    /** Loads the screen's ad once it is laid out. */
    public void onDelayedAdLoad()
    {}


    /** Ends the screen's onCreateOptionsMenu once it has inflated its menu; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
    { return super.onCreateOptionsMenu(menu); }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
