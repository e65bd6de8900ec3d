/*
 * Background load step of a ProgressTask: points a MediaMetadataRetriever at an asset's byte range
 * and turns what it finds into an AndroidMediaInfo.
 */
package com.ixlerel.dev14624.app612707;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a track in the app's assets: an AndroidMediaInfo, or null when it has none.
 */
class AssetTrackInfoTask extends ProgressTask<AssetFileDescriptor> {

    AssetTrackInfoTask(ProgressListener listener) {
        super(listener);
    }

    AssetTrackInfoTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected Object load(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are both needed because an asset descriptor can point into the
            // middle of the packed APK file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return AndroidMediaInfo.read(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }
}
