/*
 * Runs on the IntentService worker thread, one intent at a time. It deserializes a cache map file
 * and registers the map with AudioCacheService under the file name. It always ends by broadcasting
 * a result through LocalBroadcastManager, and AudioCacheUpdater reuses its static read.
 */
package com.ixlerel.dev14624.app612707;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache map file from the app's files folder and hands the map to AudioCacheService's
 * shared table under the file's name. Reports LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws ClassCastException when the file holds another object type; try-with-resources closes
     * the stream either way.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(fileName)))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.ixlerel.dev14624.app612707.extra.FILENAME");
        final boolean merge = intent.getBooleanExtra("com.ixlerel.dev14624.app612707.extra.MERGE_AND_DELETE", false);
        // Stays ERROR for a null or empty file name and for any read failure, so every intent gets
        // exactly one broadcast.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            final File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.putCacheMap(fileName, read(this, fileName));
                    result = "LOADED";
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
        // The action is the prefix plus the result, for example ".broadcast.LOADED"; the extras
        // echo the input, so a receiver can match the reply to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.ixlerel.dev14624.app612707.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev14624.app612707.extra.FILENAME", fileName)
                        .putExtra("com.ixlerel.dev14624.app612707.extra.MERGE_AND_DELETE", merge));
    }
}
