package com.torvevio.libye.elynaapp;

import android.content.Context;

/** Station names by activity index. */
public class StationNames {

    /** Entry activityIndex of R.array.station_names, or the app name when there is none. */
    public static String getName(Context context, int activityIndex) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        if (activityIndex >= 0 && activityIndex < names.length) {
            return names[activityIndex];
        }
        return context.getString(R.string.app_name);
    }
}
