package com.lantavel.shakira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's part, not a test: starts the app on Robolectric as Android starts its launcher activity, and prints
 * the texts its screen shows. With -Dcell=N it taps the home screen's cell N and prints the screen that opens.
 * Run by the README's start command; surefire's default includes leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Start
{
    @Test
    public void start() throws Exception
    {
        Host host = new Host(RuntimeEnvironment.getApplication());
        // This is the intent a launcher sends, so HomeActivity starts as it would on a device.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lantavel.shakira", "com.lantavel.shakira.HomeActivity");
        Activity home = show(HomeActivity.class, launch, host);
        String cell = System.getProperty("cell");
        // Without -Dcell, only the home screen is printed.
        if (cell == null || cell.isEmpty()) { return; }

        // The list holds only laid-out cells, and the tall h2000dp screen lays out more of them. A
        // cell that is not a number throws, and one past the laid-out cells gives null.
        RecyclerView list = (RecyclerView) home.findViewById(R.id.home_list);
        list.getChildAt(Integer.parseInt(cell)).performClick();
        // Robolectric records the started intent without starting the activity, so the next screen
        // is built from it here.
        Intent started = shadowOf(home).getNextStartedActivity();
        System.out.println("== tapped cell " + cell + ": starts " + started.getComponent().getClassName());
        show(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started, host);
    }


    private static Activity show(Class<? extends Activity> type, Intent intent, Host host)
    {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.settle();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        return activity;
    }


    private static void print(View view)
    {
        // Hidden views are skipped with all their children, and empty texts are not printed.
        if (view.getVisibility() != View.VISIBLE) { return; }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        { System.out.println(((TextView) view).getText()); }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { print(((ViewGroup) view).getChildAt(i)); }
        }
    }
}
