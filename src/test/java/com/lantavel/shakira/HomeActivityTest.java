/*
 * Checks that the home screen lists all 13 album titles in a two-column grid in resource order,
 * and that tapping a cell starts that album's activity.
 */
package com.lantavel.shakira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The 2000dp height qualifier makes the screen tall enough for the RecyclerView to lay out every
 * cell, since getChildCount counts only the views laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HomeActivityTest
{
    @Test
    public void listsTheAlbumsAndATapStartsTheAlbum()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.home_list);
        String[] titles = home.getResources().getStringArray(R.array.home_titles);
        // The resource array and the laid-out children must both hold 13 entries for the per-cell
        // title check below to cover the whole list.
        assertEquals(13, titles.length);
        assertEquals(13, list.getChildCount());
        // The theme's 160dp columns on the 320dp wide screen
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        for (int i = 0; i < titles.length; i++)
        {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.home_cell_title);
            assertEquals(titles[i], title.getText().toString());
        }

        // Index 6 is the seventh cell; the started intent must name the Audio557732 activity in
        // the app's own package.
        list.getChildAt(6).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.lantavel.shakira.Audio557732", started.getComponent().getClassName());
        assertEquals("com.lantavel.shakira", started.getComponent().getPackageName());
    }
}
