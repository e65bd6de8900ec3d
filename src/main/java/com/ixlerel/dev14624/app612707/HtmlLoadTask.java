/*
 * ProgressTask whose load reads a uri's metadata with MediaMetadataRetriever and converts it
 * through AndroidMediaInfo.read; either listener type is handed on to ProgressTask.
 */
package com.ixlerel.dev14624.app612707;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track on a server, over HTTP: an AndroidMediaInfo, or null when it has
 * none.
 */
class HtmlLoadTask extends ProgressTask<String> {

    HtmlLoadTask(ProgressListener listener) {
        super(listener);
    }

    HtmlLoadTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected Object load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers overload takes network uris; the empty map adds no request headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return AndroidMediaInfo.read(retriever);
        } finally {
            // Released in finally so the retriever is freed even when reading throws.
            retriever.release();
        }
    }
}
