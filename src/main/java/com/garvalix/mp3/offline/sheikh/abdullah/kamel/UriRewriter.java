package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * The URIs the web screens hand to other apps.
 */
final class UriRewriter
{
    private UriRewriter()
    {
    }

    /** The URI to launch for a routed scheme; the stock intents take it as it is. */
    static Uri rewrite(Uri uri, int code)
    {
        return uri;
    }

    /** The URI an Android intent: URI stands for: its data, else its browser fallback. */
    static Uri getReplacement(Uri uri) throws URISyntaxException
    {
        if (!"intent".equalsIgnoreCase(uri.getScheme()))
        {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        if (intent.getData() != null)
        {
            return intent.getData();
        }
        return Uri.parse(intent.getStringExtra("browser_fallback_url"));
    }
}
