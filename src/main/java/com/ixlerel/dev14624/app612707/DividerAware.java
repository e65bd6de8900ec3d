package com.ixlerel.dev14624.app612707;

/**
 * A view holder that says whether SelectiveDividerItemDecoration draws a divider before it.
 */
public interface DividerAware {
    boolean hasDivider();
}
