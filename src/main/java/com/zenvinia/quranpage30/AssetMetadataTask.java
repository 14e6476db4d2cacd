/*
 * Lets TagMetadataTask read an asset track: the retriever is pointed at the descriptor's byte
 * range, and the descriptor is closed right after that.
 */
package com.zenvinia.quranpage30;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, given as the AssetFileDescriptor the screen opened. */
public class AssetMetadataTask extends TagMetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        // The offset and length limit reading to this asset's part of the shared file.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // The close runs only if setDataSource returns; if it throws, the exception reaches the
        // caller first.
        file.close();
    }
}
