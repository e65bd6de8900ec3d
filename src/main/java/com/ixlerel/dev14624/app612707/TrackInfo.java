/*
 * A plain holder of three text fields, each null until set; the year is text, not a number.
 */
package com.ixlerel.dev14624.app612707;

/**
 * A track's artist, album and year, as the track info dialog shows them.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
