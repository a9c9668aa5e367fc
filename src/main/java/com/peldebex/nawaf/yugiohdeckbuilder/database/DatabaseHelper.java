package com.peldebex.nawaf.yugiohdeckbuilder.database;

import android.content.Context;

import com.dbhelper.database.DatabaseOpenHelper;

public class DatabaseHelper extends DatabaseOpenHelper {

    private final static String DATABASE_NAME = "ygo.db";
    private final static int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
