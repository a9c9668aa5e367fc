/*
 * Opens the ygo.db SQLite database at version 1 through SQLiteAssetHelper, which copies it from
 * the app's packaged assets on first use.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.database;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseHelper extends SQLiteAssetHelper {

    private final static String DATABASE_NAME = "ygo.db";
    private final static int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
