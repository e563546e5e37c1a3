package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links the web screens hand on: app links, plain URLs and messaging links.
 */
final class IntentLauncher
{
    static final String EXTRA_NAVIGATION_PAGE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.NAVIGATION_PAGE";

    private IntentLauncher()
    {
    }

    /**
     * Opens an app link: its host is the simple class name of a screen of this app, its path the
     * page that screen shows. Returns false when no screen was started.
     */
    static boolean openAppLink(Activity activity, Uri link)
    {
        try
        {
            ComponentName component = new ComponentName(activity, IntentLauncher.class.getPackage().getName() + "." + link.getHost());
            activity.getPackageManager().getActivityInfo(component, 0);
            Intent intent = new Intent().setComponent(component);
            if (link.getPath() != null && link.getPath().length() > 1)
            {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, link.getPath());
            }
            activity.startActivity(intent);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Views the URL in another app; an ActivityNotFoundException reaches the caller. */
    static void openUrl(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The messaging intent for an sms:/smsto: link, with the body= part as the message text. */
    static Intent createIntent(Uri uri, String originalScheme)
    {
        if (uri.getScheme() == null)
        {
            uri = Uri.parse(originalScheme + ":" + uri.toString());
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        if (query >= 0)
        {
            for (String parameter : part.substring(query + 1).split("&"))
            {
                if (parameter.startsWith("body="))
                {
                    intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
                }
            }
        }
        return intent;
    }
}
