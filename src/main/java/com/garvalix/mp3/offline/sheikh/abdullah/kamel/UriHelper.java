package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.net.Uri;

/**
 * Tests and display forms of the URIs the web screens route.
 */
final class UriHelper
{
    private static final int MAX_DISPLAY_LENGTH = 100;

    private UriHelper()
    {
    }

    /** A link to a screen of this app: the "andromo" scheme. */
    static boolean isAppLink(Uri uri)
    {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    static String getDisplayUrl(Uri uri)
    {
        return uri == null ? "" : Uri.decode(uri.toString());
    }

    /** The display text shortened for a toast. */
    static String formatForDisplay(String text)
    {
        if (text == null)
        {
            return "";
        }
        text = text.trim();
        return text.length() > MAX_DISPLAY_LENGTH ? text.substring(0, MAX_DISPLAY_LENGTH) + "\u2026" : text;
    }

    /** The tel: URI for the dialer, with the number decoded. */
    static Uri toDialUri(Uri tel)
    {
        return Uri.fromParts("tel", tel.getSchemeSpecificPart(), null);
    }

    /** A URI the WebView loads itself. */
    static boolean isWebUri(Uri uri)
    {
        String scheme = uri.getScheme();
        if (scheme == null)
        {
            return false;
        }
        scheme = scheme.toLowerCase();
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
            || scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript");
    }
}
