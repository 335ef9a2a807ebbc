/*
 * Static predicates and formatters for URIs; each works on the URI or text as given and fetches
 * nothing.
 */
package com.ValraDex.SurahYusuf;

import android.net.Uri;

/**
 * Tests and display forms of the URIs that the HTML archive routes.
 */
public final class UriUtils {
    private static final int DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /** A link to one of this app's own screens. */
    public static boolean isAppLink(Uri uri) {
        // The scheme is compared case-sensitively, unlike in isWebUri, and a URI without a scheme
        // gives false.
        return "andromo".equals(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    public static String toDisplayString(Uri uri) {
        // Percent escapes are decoded for reading, e.g. %20 becomes a space.
        return Uri.decode(uri.toString());
    }

    public static String shortenForDisplay(String text) {
        // Longer text keeps its first 39 characters plus an ellipsis, so the result is never more
        // than 40 characters.
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel: URI holding only the number, without the "//" some pages write after the scheme. */
    public static Uri toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }
}
