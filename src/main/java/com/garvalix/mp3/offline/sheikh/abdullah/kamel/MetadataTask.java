package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.os.AsyncTask;

/**
 * A task that fetches track info in the background: the stream probe or one of the tag readers.
 * The screens keep whichever runs in one field of this type, so that they can cancel it; after
 * cancel(true) the task calls its callback no more.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
