package com.lantavel.shakira;

import android.content.Context;

/**
 * The names the app goes by when it shares what is playing ("Listening to ..."), from R.array.station_names.
 */
public final class StationNames
{
    private StationNames() {}


    /** The index of the name the screens use unless told otherwise. */
    public static int getDefaultStationId(Context context)
    { return 0; }


    public static String getName(Context context, int stationId)
    {
        final String[] names = context.getResources().getStringArray(R.array.station_names);
        return (stationId >= 0 && stationId < names.length) ? names[stationId] : context.getString(R.string.app_name);
    }
}
