/*
 * Non-instantiable holder of ItemCallback, which reports either a loaded StationInfo or a failure
 * with the request and an error code.
 */
package com.ixlerel.dev14624.app612707;

/**
 * Holds the callback of a station info load.
 */
final class ItemLoader {

    private ItemLoader() {
    }

    interface ItemCallback {
        void onLoaded(StationInfo result);

        /**
         * The load failed; html is what was asked for, errorCode says how it failed.
         */
        void onError(String html, int errorCode);
    }
}
