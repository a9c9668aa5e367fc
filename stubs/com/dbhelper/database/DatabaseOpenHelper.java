// Stands in for the library class com.dbhelper.database.DatabaseOpenHelper (not served by any registry).
package com.dbhelper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// Builds the database on its first creation from the script assets/databases/<name without .db>.sql
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private final Context context;
    private final String name;

    public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        this.name = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String script = "databases/" + name.replaceFirst("\\.db$", "") + ".sql";
        db.beginTransaction();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(script), "UTF-8"));
            StringBuilder statement = new StringBuilder();
            boolean inQuotes = false;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!inQuotes && line.trim().startsWith("--"))
                    continue;
                for (char ch : line.toCharArray()) {
                    if (ch == '\'')
                        inQuotes = !inQuotes;
                    if (ch == ';' && !inQuotes)
                        execute(db, statement);
                    else
                        statement.append(ch);
                }
                statement.append('\n');
            }
            execute(db, statement);
            reader.close();
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + script, e);
        } finally {
            db.endTransaction();
        }
    }

    private static void execute(SQLiteDatabase db, StringBuilder statement) {
        String sql = statement.toString().trim();
        if (!sql.isEmpty())
            db.execSQL(sql);
        statement.setLength(0);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
