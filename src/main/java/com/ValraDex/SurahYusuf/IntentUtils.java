/*
 * Turns links into intents: a browser view, an SMS compose intent built from an sms link's number
 * and body, and an explicit start of an app activity named by the link's host.
 */
package com.ValraDex.SurahYusuf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for links that leave the HTML archive.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when none is installed. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A SENDTO intent for an sms: or smsto: link, without a "//" after the scheme; a "body" query becomes the message text. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String part = uri.getSchemeSpecificPart().replaceFirst("^//", "");
        int query = part.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, query < 0 ? part : part.substring(0, query), null));
        if (query >= 0) {
            // The query is re-parsed as part of a hierarchical URI because getQueryParameter
            // throws on opaque ones such as sms:555?body=hi; the value comes back decoded.
            String body = Uri.parse("sms://x?" + part.substring(query + 1)).getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }

    /**
     * Opens an app link: its host names one of this app's activities, relative to the package.
     * Returns false when there is no such activity.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        try {
            // The class name is the package, a dot and the host, so a link whose host is X starts
            // the activity of that name in this package; an undeclared one throws
            // ActivityNotFoundException.
            context.startActivity(new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
