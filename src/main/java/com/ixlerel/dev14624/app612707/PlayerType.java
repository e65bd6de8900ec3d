/*
 * Two-value choice that the podcast screens read to pick a playback path.
 */
package com.ixlerel.dev14624.app612707;

/**
 * How the podcast screens play an episode: streamed from its server, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
