/*
 * Runs the subclass's load on the background thread with only the first input and keeps any
 * exception in a field instead of letting it escape. On the UI thread it hands the outcome to
 * whichever listener the constructor chose; the other one stays null.
 */
package com.ixlerel.dev14624.app612707;

import android.os.AsyncTask;

/**
 * A background load of track info for one input. Its listener hears the result, or the exception
 * that stopped the load; a {@link LoadListener} hears a StationInfo (the empty one when the load
 * failed or gave another kind of result). A cancelled task tells nobody.
 */
abstract class ProgressTask<Params> extends AsyncTask<Params, Object, Object> {

    interface ProgressListener {
        void onError(Object error);

        void onProgressUpdate(Object update);

        void onResult(Object result);
    }

    private final ProgressListener progressListener;
    private final LoadListener loadListener;
    private Exception error;

    ProgressTask(ProgressListener listener) {
        progressListener = listener;
        loadListener = null;
    }

    ProgressTask(LoadListener listener) {
        progressListener = null;
        loadListener = listener;
    }

    /**
     * Does the work on the background thread.
     */
    protected abstract Object load(Params input) throws Exception;

    @SafeVarargs
    @Override
    protected final Object doInBackground(Params... inputs) {
        try {
            // Called with no inputs, load receives null.
            return load(inputs.length > 0 ? inputs[0] : null);
        } catch (Exception e) {
            error = e;
            // A null result makes a LoadListener receive the empty StationInfo; a ProgressListener
            // gets the stored error instead.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only one of the two listeners is ever set, so exactly one branch below runs.
        if (progressListener != null) {
            if (error != null) {
                progressListener.onError(error);
            } else {
                progressListener.onResult(result);
            }
        }
        if (loadListener != null) {
            loadListener.onComplete(result instanceof StationInfo ? (StationInfo) result : StationInfo.empty());
        }
    }
}
