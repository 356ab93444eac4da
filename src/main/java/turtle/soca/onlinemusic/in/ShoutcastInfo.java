/*
 * Parses the text of a Shoutcast status page into six counters and a song title. Anything that is
 * not a complete status line gives null. One shared instance with every counter at zero serves
 * callers that need a value even when no status was read. Instances never change after
 * construction.
 */
package turtle.soca.onlinemusic.in;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Shoutcast server's status line, as its /7.html page gives it.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[7], "");
    /**
     * Greedy and DOTALL, so the group takes everything between the first body opening tag and the
     * last closing one, across line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    private ShoutcastInfo(int[] fields, String title) {
        currentListeners = fields[0];
        status = fields[1];
        peakListeners = fields[2];
        maxListeners = fields[3];
        uniqueListeners = fields[4];
        bitrate = fields[5];
        this.title = title;
    }

    /**
     * The one instance that stands for "no status".
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    /**
     * Reads CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
     * SONGTITLE from the page's body; the song title may hold commas. Null when the page does not
     * hold that line.
     */
    static ShoutcastInfo parse(String page) {
        Matcher matcher = BODY.matcher(page);

        if (!matcher.find()) {
            return null;
        }

        // A limit of 7 splits at the first six commas only, so "12,1,30,100,9,128,A, B" gives
        // parts[6] = "A, B"; text with fewer than six commas gives fewer parts and null.
        String[] parts = matcher.group(1).trim().split(",", 7);

        if (parts.length < 7) {
            return null;
        }

        int[] fields = new int[7];

        try {
            for (int i = 0; i < 6; i++) {
                // Each counter is trimmed first, so spaces around commas pass; one non-numeric or
                // out-of-range counter makes the whole page unreadable.
                fields[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return new ShoutcastInfo(fields, parts[6].trim());
    }
}
