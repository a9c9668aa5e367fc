/*
 * Exposes the app's SQLite tables (card, deck, deck_card) as a ContentProvider and also offers
 * static helpers that open the database directly for code outside the provider. A UriMatcher maps
 * the authority's paths to five codes, and each operation accepts only some of them: query takes
 * card, card/# and deck; insert takes card, deck and deck_card; delete takes card and deck_card;
 * update takes deck. The provider's own DatabaseHelper is created in onCreate, while the static
 * helpers build a new DatabaseHelper for every call.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class YugiProvider extends ContentProvider {

    private DatabaseHelper dbHelper;
    private static final UriMatcher uriMatcher;
    /**
     * Match codes returned by uriMatcher; the "/#" variants address a single row by numeric id.
     */
    private static final int URI_CARD = 1, URI_CARD_WITH_ID = 2,
            URI_DECK = 3, URI_DECK_WITH_ID = 4, URI_DECK_CARD = 5;

    static {
        // Unmatched URIs yield UriMatcher.NO_MATCH (-1), which falls through to each switch's
        // default.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.peldebex.nawaf.yugiohdeckbuilder", "card", URI_CARD);
        uriMatcher.addURI("com.peldebex.nawaf.yugiohdeckbuilder", "card/#", URI_CARD_WITH_ID);
        uriMatcher.addURI("com.peldebex.nawaf.yugiohdeckbuilder", "deck", URI_DECK);
        uriMatcher.addURI("com.peldebex.nawaf.yugiohdeckbuilder", "deck/#", URI_DECK_WITH_ID);
        uriMatcher.addURI("com.peldebex.nawaf.yugiohdeckbuilder", "deck_card", URI_DECK_CARD);
    }

    public YugiProvider() {
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; the database itself opens lazily on the
        // first get...Database call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Runs raw SQL on a fresh helper's readable database; the caller owns the returned cursor and
     * must close it.
     */
    public static Cursor rawQuery(Context context, String sql, String[] args){
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        return dbHelper.getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * Gives a writable database to callers without a provider instance, such as the update code.
     */
    public static SQLiteDatabase openWritableDatabase(Context context) {
        return new DatabaseHelper(context).getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case URI_CARD:
                cursor = db.query("card", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case URI_DECK:
                cursor = db.query("deck", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case URI_CARD_WITH_ID:
                long cardId = ContentUris.parseId(uri);
                cursor = db.query("card", projection,
                        "_id=?",
                        new String[]{String.valueOf(cardId)}, null, null, null, null);
                break;
            default:
                // card/# is the only single-row URI query supports; deck/#, deck_card and unknown
                // URIs throw here.
                throw new IllegalArgumentException("Can't Match Uri: " + uri);
        }

        return cursor;

    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);

        switch (match){
            case URI_CARD:
                return "vnd.android.cursor.dir/com.peldebex.nawaf.yugiohdeckbuildercard";
            case URI_DECK:
                return "vnd.android.cursor.dir/com.peldebex.nawaf.yugiohdeckbuilderdeck";
            case URI_DECK_CARD:
                return "vnd.android.cursor.dir/com.peldebex.nawaf.yugiohdeckbuilderdeck_card";
            case URI_CARD_WITH_ID:
                return "vnd.android.cursor.item/com.peldebex.nawaf.yugiohdeckbuildercard";
            case URI_DECK_WITH_ID:
                return "vnd.android.cursor.item/com.peldebex.nawaf.yugiohdeckbuilderdeck";
            default:
                throw new IllegalStateException( "Unknown URI " + uri + " with match " + match );
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        switch (uriMatcher.match(uri)) {
            case URI_CARD:
                return insertCard(uri, values);
            case URI_DECK:
                db = dbHelper.getWritableDatabase();
                long deck_id = db.insert("deck", null, values);
                return ContentUris.withAppendedId(uri,deck_id);
            case URI_DECK_CARD:
                db = dbHelper.getWritableDatabase();
                long deck_card_id = db.insert("deck_card", null, values);
                return ContentUris.withAppendedId(uri,deck_card_id);
            default:
                throw new IllegalArgumentException("Can't Match Uri: " + uri);
        }

    }

    private Uri insertCard(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long card_id = db.insert("card", null, values);
        return ContentUris.withAppendedId(uri,card_id);
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // URIs other than card and deck_card delete nothing and return 0.
        int match = uriMatcher.match(uri);
        int deleted = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (match) {
            case URI_CARD:
                deleted = db.delete("card", selection, selectionArgs);
                break;
            case URI_DECK_CARD:
                deleted = db.delete("deck_card", selection, selectionArgs);
                break;
        }

        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int updated = 0;

        // Only the deck URI is updated; every other URI leaves the data unchanged and returns 0.
        switch (uriMatcher.match(uri)) {
            case URI_DECK:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                updated = db.update("deck", values, selection,
                        selectionArgs);
                break;
        }

        return updated;
    }
}
