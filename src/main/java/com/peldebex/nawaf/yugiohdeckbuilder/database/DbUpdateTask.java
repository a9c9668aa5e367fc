/*
 * Downloads one numbered database update as JSON and applies it to the local SQLite tables, then
 * reports the outcome to an UpdateDialog. The constructor starts a background task that opens the
 * URL and walks the document with one shared JsonReader: each top-level key is "meta-data", "EXEC"
 * (raw SQL) or a table name whose object holds insert, update and delete operations. The table
 * name is kept in a field so the operation methods know which table to write. When the task
 * finishes, the main thread either records the new data version and asks the dialog for the next
 * update or reports failure.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.peldebex.nawaf.yugiohdeckbuilder.Utils.AppPreferences;
import com.peldebex.nawaf.yugiohdeckbuilder.Utils.DeckDatabase;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class DbUpdateTask {
    /**
     * Shared cursor into the JSON stream; every parse method consumes exactly its own value, so
     * they only work when called in document order.
     */
    private JsonReader reader;
    /**
     * Set by parseEntry for each top-level key and read by the insert, update and delete methods
     * to pick their table.
     */
    private String tableName;
    private Context context;
    private UpdateDialog dialog;
    private int updateNumber;
    /**
     * Becomes true only after the whole top-level object has been read without an IOException;
     * onPostExecute reads it.
     */
    private boolean applied;

    /**
     * Construction alone starts the download; nothing else needs to be called, and the result
     * arrives later through the dialog.
     */
    public DbUpdateTask(Context context, UpdateDialog dialog, String link, int updateNumber) {
        this.context = context;
        this.updateNumber = updateNumber;
        this.dialog = dialog;
        fetchUpdate(link);
    }

    private void parseDocument(){
        try {
            reader.beginObject();
            while (reader.hasNext()){
                parseEntry();
            }
            reader.endObject();
            applied = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground runs the download and all database writes off the main thread, and
     * onPostExecute runs back on the main thread, where the dialog can be touched.
     */
    private void fetchUpdate(final String updateUrl){
        new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                // A failed connection or a parse error leaves applied false, so the data version
                // is not advanced.
                if (!applied) {
                    dialog.updateFailed();
                    return;
                }
                // The version is stored before the next update is requested, so a dialog created
                // later counts up from this update rather than from the older version.
                DeckDatabase.setDataVersion(context, updateNumber);
                dialog.applyNextUpdate();
            }

            @Override
            protected Void doInBackground(String... params) {
                try {
                    URL url = new URL(updateUrl);
                    BufferedReader bf = new BufferedReader(
                            new InputStreamReader(url.openStream()));
                    reader = new JsonReader(bf);
                    parseDocument();
                    reader.close();
                } catch (IOException e) {
                }
                return null;
            }
        }.execute(updateUrl);
    }

    /**
     * Expects input such as
     * {"meta-data":{...},"EXEC":["..."],"card":{"insert":[{...}],"delete":["12"]}}, where each key
     * other than meta-data and EXEC names a table.
     */
    private void parseEntry() throws IOException {
        tableName = reader.nextName();
        if(tableName.equals("meta-data")){
            parseMetaData();
        }
        else if(tableName.equals("EXEC")){
            executeSqlStatements();
        }else {
            // A table entry is an object whose keys are operation names, handled one after another
            // by parseOperation.
            reader.beginObject();
            while (reader.hasNext()){
                parseOperation();
            }
            reader.endObject();
        }
    }

    /**
     * Saves the image as card_images/<name>.webp in the app's private "filesdir" directory,
     * replacing any existing file; an IOException is only printed, so a failed image does not stop
     * the update.
     */
    private void downloadImage(String imageName){
        try {
            URL url = new URL(Card.buildImageUrl(imageName));
            InputStream is = url.openConnection().getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is,5*1024);
            String filepath = context.getDir("filesdir", Context.MODE_PRIVATE)
                    + "/card_images/"+imageName+".webp";
            File file = new File(filepath);
            if(file.exists()){
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte byteBuffer[] = new byte[5*1024];
            int count;
            while ((count=bis.read(byteBuffer))!=-1){
                fos.write(byteBuffer,0,count);
            }
            fos.flush();
            fos.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The EXEC value is an array of SQL strings, run in array order.
     */
    private void executeSqlStatements() throws IOException {
        reader.beginArray();
        String sql;
        while (reader.hasNext()){
            sql = reader.nextString();
            SQLiteDatabase db = YugiProvider.openWritableDatabase(context);
            db.execSQL(sql);
        }
        reader.endArray();
    }

    // the meta-data entry is read and skipped
    private void parseMetaData() throws IOException {
        reader.beginObject();
        reader.nextName();
        reader.nextString();
        reader.endObject();
    }

    /**
     * The operation name picks how the following array is read; each handler reads that array to
     * its end.
     */
    private void parseOperation() throws IOException {
        switch (reader.nextName()){
            case "insert":
                insertRows();
                break;
            case "update":
                updateRows();
                break;
            case "delete":
                deleteRows();
                break;
            case "delete_cardID":
                deleteCards();
                break;
            case "delete_boosterID":
                deleteBoosters();
                break;
        }
    }

    /**
     * Each array element is a booster_id; a failing DELETE is printed and the remaining ids are
     * still processed.
     */
    private void deleteBoosters() throws IOException {
        reader.beginArray();
        while (reader.hasNext()){
            String boosterId = reader.nextString();
            String sql = " DELETE FROM " + tableName + " where booster_id = " + boosterId + " ;";
            try {
                SQLiteDatabase db = YugiProvider.openWritableDatabase(context);
                db.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        reader.endArray();
    }

    /**
     * Each array element is a card_id; a failing DELETE is printed and the remaining ids are still
     * processed.
     */
    private void deleteCards() throws IOException {
        reader.beginArray();
        while (reader.hasNext()){
            String cardId = reader.nextString();
            String sql = " DELETE FROM " + tableName + " where card_id = " + cardId + " ;";
            try {
                SQLiteDatabase db = YugiProvider.openWritableDatabase(context);
                db.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        reader.endArray();
    }

    /**
     * Each object in the array becomes one row, with every value stored as a string, for example
     * {"_id":"42","name":"x"} gives two columns.
     */
    private void insertRows() throws IOException {
        reader.beginArray();
        while (reader.hasNext()){
            reader.beginObject(); //new row
            String colName, colValue;
            ContentValues values = new ContentValues();
            while (reader.hasNext()){
                colName = reader.nextName();
                colValue = reader.nextString();
                values.put(colName,colValue);
            }
            try {
                // Empty objects are skipped rather than inserted.
                if(values.size() !=0) {
                    DeckDatabase.insertRow(context,tableName, values);
                    // A new card row in offline mode also fetches its image, named by the row's
                    // _id.
                    if(tableName.equals("card")
                            && !AppPreferences.isOnlineMode(context)){
                        downloadImage(values.getAsString("_id"));
                    }
                }
                // The object is closed on both the success and the SQLException path, so the
                // reader stays aligned for the next row.
                reader.endObject();
            } catch (SQLException e) {
                e.printStackTrace();
                reader.endObject();
            }
        }
        reader.endArray();
    }

    /**
     * Each object's first field is taken as the row id and the remaining fields as the columns to
     * change, for example {"_id":"42","atk":"2500"} updates row 42.
     */
    private void updateRows() throws IOException {
        reader.beginArray();
        while (reader.hasNext()){
            reader.beginObject(); //new row

            String colName, colValue, idValue;

            // Only the value of this first field is used; its name is discarded.
            colName = reader.nextName(); //_id
            idValue = reader.nextString();

            ContentValues values = new ContentValues();
            while (reader.hasNext()){
                colName = reader.nextName();
                colValue = reader.nextString();
                values.put(colName,colValue);
            }
            try {
                DeckDatabase.updateRow(context,tableName, idValue, values);
                reader.endObject();
            } catch (SQLException e) {
                e.printStackTrace();
                reader.endObject();
            }
        }
        reader.endArray();
    }

    /**
     * Each array element is an _id; a failing DELETE is printed and the remaining ids are still
     * processed.
     */
    private void deleteRows() throws IOException {
        reader.beginArray();
        while (reader.hasNext()){
            String _id = reader.nextString();
            String sql = " DELETE FROM " + tableName + " where _id = " + _id + " ;";
            try {
                SQLiteDatabase db = YugiProvider.openWritableDatabase(context);
                db.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        reader.endArray();
    }
}
