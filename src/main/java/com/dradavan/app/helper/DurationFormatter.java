package com.dradavan.app.helper;

public class DurationFormatter {

    /**
     * Formats the specified duration (in seconds) into a short string:
     * "Xh Ym" when there are hours, else "N min", else "Nsec" (119 -> "2 min").
     * Minutes are rounded up from 30 seconds on.
     * @param durationSeconds duration in seconds
     * @return the formatted duration, or an empty string for zero
     */
    public static String formatDuration(int durationSeconds) {
        int hours = durationSeconds / 60 / 60;
        int minutes = (durationSeconds - hours * 60 * 60) / 60;
        int seconds = (durationSeconds - hours * 60 * 60 - minutes * 60);

        // Rounding can push minutes to 60, for example 3599 gives 0h 59m 59s, which becomes 60
        // minutes.
        if (seconds >= 30) {
            minutes++;
        }

        // Carries a full 60 minutes into hours, so 3599 prints "1h 0m".
        while (minutes >= 60) {
            hours++;
            minutes -= 60;
        }

        if (hours > 0) {
            return String.format("%dh %dm", hours, minutes);
        }
        else if (minutes > 0) {
            return minutes + " min";
        }
        else if (seconds > 0) {
            return seconds + "sec";
        }
        else {
            return "";
        }
    }
}
