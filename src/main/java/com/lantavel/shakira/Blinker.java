package com.lantavel.shakira;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second until stopped: the player blinks the elapsed time with it while paused.
 */
public class Blinker
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };


    public Blinker(Runnable task)
    { this.task = task; }


    public void start()
    {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }


    public void stop()
    { handler.removeCallbacks(tick); }
}
