/*
 * Both methods return the given URI with only its scheme lower-cased, for example HTTP to http, so
 * intent filters and browsers match it; every other part passes through unchanged.
 */
package com.ValraDex.SurahYusuf;

import android.net.Uri;

/**
 * Builds the URIs that the HTML archive hands to other apps.
 */
public final class ProtocolUriBuilder {
    private ProtocolUriBuilder() {
    }

    /**
     * The URI for the intent of a routed link: its parts as given, with the scheme in lower case,
     * as intent filters match it. The caller's route code does not change the URI.
     */
    public static Uri build(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** A link of another scheme, as a browser is given it. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
