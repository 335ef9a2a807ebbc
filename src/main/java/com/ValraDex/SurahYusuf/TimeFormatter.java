/*
 * Static formatting helpers; times use Locale.US so the digits stay ASCII, while sizes use the
 * platform's localized short file size.
 */
package com.ValraDex.SurahYusuf;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Playback times as "m:ss" (or "h:mm:ss") and download sizes for the status line.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A position or duration in milliseconds. */
    public static String formatTime(int ms) {
        // Integer division drops the milliseconds: 61999 ms gives 61 s, shown as "1:01".
        return formatSeconds(ms / 1000);
    }

    public static String formatSeconds(int seconds) {
        // 3725 s gives hours 1, minutes 62 % 60 = 2 and seconds 5, so "1:02:05"; under an hour the
        // hour field is left out.
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60) : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** fmt takes the done and total sizes as two strings. */
    public static String formatDownloadProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    /** fmt takes the done size as one string. */
    public static String formatDownloadBytes(Context context, long done, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done));
    }

    /** A byte count in kilobytes, which a ProgressBar's int holds even for large files. */
    public static int scaleForProgress(long bytes) {
        // 5,000,000 bytes give 4882; the cap matters only past about 2 TiB, where bytes / 1024
        // exceeds Integer.MAX_VALUE.
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
