/*
 * Checks that TimeFormatter turns milliseconds into m:ss, with an hours field from one hour on.
 */
package com.lantavel.shakira;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
    @Test
    public void minutesAndSecondsThenHoursFromAnHourOn()
    {
        assertEquals("0:00", TimeFormatter.format(-1));
        // 185999 ms drops its fraction to 185 s, which is 3:05, not 3:06.
        assertEquals("3:05", TimeFormatter.format(185999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
