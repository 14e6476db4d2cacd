package com.zenvinia.quranpage30;

import android.os.AsyncTask;

/** A task behind the "Track info" dialog; the screens hold all three kinds as this, to cancel them. */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
