package com.syvefen.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.syvefen.R;

/**
 * A class that formats time to a human readable relative format. Example: '13 min ago'
 *
 */
public class RelativeTimeFormatter {
    /**
     * Transforms a time value into a formatted string in relative format, which makes the string easier
     * to read by people than absolute time format.
     * Example: "15 mins ago"
     *
     * @param ctx           Context to read resources from
     * @param time          The time is UTC or actual timezone
     * @param now           The current time in UTC or actual timezone
     *
     * @return String The formatted string using relative time format
     */
    public static CharSequence formatTimeAgo(Context ctx, long time, long now) {
        int quantityId = 0;
        long diff = Math.abs(now - time);
        long value;
        long minResolution = DateUtils.SECOND_IN_MILLIS;
        if (diff < DateUtils.MINUTE_IN_MILLIS && minResolution < DateUtils.MINUTE_IN_MILLIS) {
            value = diff / DateUtils.SECOND_IN_MILLIS;
            quantityId = R.plurals.abbrev_num_seconds_ago;
        } else if (diff < DateUtils.HOUR_IN_MILLIS && minResolution < DateUtils.HOUR_IN_MILLIS) {
            value = diff / DateUtils.MINUTE_IN_MILLIS;
            quantityId = R.plurals.abbrev_num_minutes_ago;
        } else if (diff < DateUtils.DAY_IN_MILLIS && minResolution < DateUtils.DAY_IN_MILLIS) {
            value = diff / DateUtils.HOUR_IN_MILLIS;
            quantityId = R.plurals.abbrev_num_hours_ago;
        } else if (diff < DateUtils.WEEK_IN_MILLIS && minResolution < DateUtils.WEEK_IN_MILLIS) {
            value = diff / DateUtils.DAY_IN_MILLIS;
            quantityId = R.plurals.abbrev_num_days_ago;
        } else if (diff < 5 * DateUtils.WEEK_IN_MILLIS && minResolution < 5 * DateUtils.WEEK_IN_MILLIS) {
            value = diff / DateUtils.WEEK_IN_MILLIS;
            quantityId = R.plurals.abbrev_num_weeks_ago;
        } else {
            return DateUtils.getRelativeTimeSpanString(time, now, minResolution, DateUtils.FORMAT_ABBREV_RELATIVE);
        }

        int resultValue = (int) value;

        return String.format(ctx.getResources().getQuantityString(quantityId,
                resultValue), value);
    }
}
