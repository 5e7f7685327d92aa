/*
 * Abstract ContentProvider base that keeps one Boolean flag per thread, null until that thread
 * sets it.
 */
package com.mivorio.dev706653.app1030015;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
    /** Per-thread flag */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
