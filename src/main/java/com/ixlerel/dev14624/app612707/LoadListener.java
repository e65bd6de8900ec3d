/*
 * One-method callback through which a task hands back its StationInfo.
 */
package com.ixlerel.dev14624.app612707;

/**
 * Told a track info task's outcome as station info; StationInfo.empty() when there is none.
 */
interface LoadListener {
    void onComplete(StationInfo result);
}
