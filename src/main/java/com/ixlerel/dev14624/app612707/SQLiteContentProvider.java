/*
 * Abstract ContentProvider base that keeps one Boolean per thread through a ThreadLocal.
 */
package com.ixlerel.dev14624.app612707;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
