/*
 * Process-wide static fields; their values last only as long as the process.
 */
package com.ixlerel.dev14624.app612707;

/**
 * Where the user is in the screens opened from the dashboards.
 */
public final class NavigationState {
    public static boolean active;
    public static int depth;

    private NavigationState() {
    }
}
