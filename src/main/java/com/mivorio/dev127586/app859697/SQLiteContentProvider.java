package com.mivorio.dev127586.app859697;

import android.content.ContentProvider;

/**
 * A {@link android.content.ContentProvider} subclass for handling SQLite DB
 * operations on a content uri.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * Each thread sees its own value; a thread that never set it reads null.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
