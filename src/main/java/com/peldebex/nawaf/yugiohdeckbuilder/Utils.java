/*
 * Gathers Android helpers for unit conversion, bitmap sampling and capture, relative UTC times,
 * the soft keyboard, store links and network checks, plus two nested static classes.
 * AppPreferences keeps the settings, the current deck id and the saved login in one private
 * SharedPreferences file, with fixed defaults for missing keys and writes made through apply().
 * DeckDatabase reads and changes the deck, deck_card, card, booster, card_booster and settings
 * tables. Some of its calls go through the content resolver and others through YugiProvider's raw
 * queries or writable database. Deck membership is one deck_card row per copy, tagged with inPart
 * 1, 2 or 3, and several methods look up the deck named Favorite by name on each call.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.github.marlonlom.utilities.timeago.TimeAgoMessages;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Card;
import com.peldebex.nawaf.yugiohdeckbuilder.cardmaker.Deck;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Static helper methods, plus two inner classes
 * <p>
 * First inner class reads and writes the app's shared preferences
 * </p>
 * <p>
 * Second inner class contains database methods used by app
 * </p>
 */
public class Utils {

    /**
     * Convert px to dp, which depends on the screen density
     *
     * @param px {@link Integer}
     * @return dp
     */
    public static int pxToDp(Context context, int px) {
        // Divides by the density scale and the int cast truncates, so 101 px at density 2.0 gives
        // 50 dp, not 51.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * Reads outWidth and outHeight from options, so options must already hold the bounds from a
     * bounds-only decode of the same image.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize;
        //Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;

        // Takes the larger of the two rounded ratios so that neither side stays well above the
        // request. For example, 1000x1500 at 250x250 gives max(4, 6) = 6. An image smaller than
        // the request rounds to 0, which BitmapFactory treats like 1.
        inSampleSize = Math.round((float) width / (float) reqWidth) < Math.round((float) height / (float) reqHeight) ?
                Math.round((float) height / (float) reqHeight) : Math.round((float) width / (float) reqWidth);

        return inSampleSize;
    }

    public static Bitmap captureView(View v) {
        Bitmap screenshot;
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        // With no background drawable the canvas is filled white before the view draws, so the
        // capture has no transparent areas behind the view.
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(c);
        else
            c.drawColor(Color.WHITE);
        v.draw(c);
        return screenshot;
    }

    public static BitmapFactory.Options createDecodeOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // These options are for the real decode: full pixels rather than bounds only, downsampled
        // by sampleSize, and in RGB_565, which uses 2 bytes per pixel instead of 4 and drops
        // alpha.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }


    /**
     * Get current UTC time converted to a relative time text
     *
     * @return current time
     */
    public static String getCurrentCommentTime() {
        // Formats the present instant as a UTC string in the same pattern that toNiceTime parses,
        // so the result is the relative text for now. Milliseconds are lost in the round trip.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ret = f.format(new Date());
        Log.d("commentTime", ret);
        ret = Utils.toNiceTime(ret);
        return ret;
    }

    public static String toNiceTime(String timeUTC) {
        // Expects timeUTC in yyyy-MM-dd HH:mm:ss form, read as UTC; the parsed instant is turned
        // into text by TimeAgo with messages for the default locale.
        Log.d("niceTime","input timeUTC: "+timeUTC);
        Log.d("niceTime","TimeZone.getDefault():"+TimeZone.getDefault().getDisplayName()+" ,ID:"+TimeZone.getDefault().getID());
        Log.d("niceTime","Locale.getDefault() :"+Locale.getDefault()+" ||"+Locale.getDefault().getISO3Country()+", "+Locale.getDefault().getISO3Language());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A string that does not match the pattern throws ParseException, which is printed and
            // falls through to the empty string returned below.
            Date convertedDate = f.parse(timeUTC);
            Log.d("niceTime","convertedDate - TimeLong: "+convertedDate.getTime());
            TimeAgoMessages options = new TimeAgoMessages.Builder().defaultLocale().build();

            String ret = TimeAgo.using(convertedDate.getTime(), options);
            return ret;


        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void hideKeyboard(Activity activity) {
        // A null activity or a missing input method service makes this a no-op.
        if (activity == null)
            return;
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager == null)
            return;

        // check if no view has focus:
        View currentFocusedView = activity.getCurrentFocus();
        // When nothing has focus, a new unattached View stands in, so hideSoftInputFromWindow
        // still gets a view to take a window token from.
        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(currentFocusedView
                .getWindowToken(), 0);

    }

    public static void openAppStore(Context c, String packageName) {
        try {
            // Tries the store app's market: scheme first; only when no activity handles it does it
            // retry with the store's web page, and that second start is not wrapped in a try.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isInternetConnected(Context c) {
        Log.d("Utils", "Utils.isInternetConnected()");
        // Starts false and stays false for a null context, a missing connectivity service or no
        // active network; it is true only when the active network reports isConnected().
        boolean has = false;
        if (c == null)
            return has;

        ConnectivityManager connManager = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return has;

        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
            has = true;
        return has;
    }

    public static int dpToPx(Context c, int dp) {
        // Returns -1 for a null context. Otherwise TypedValue scales by density and the cast
        // truncates, e.g. 16 dp at density 3.0 gives 48 px.
        if (c == null)
            return -1;
        Resources r = c.getResources();
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
        return px;
    }

    public static boolean isPackageInstalled(Context c, String packageName) {
        PackageManager packageManager = c.getPackageManager();
        boolean installed = false;
        try {
            // Only whether the lookup succeeds matters: the returned PackageInfo is discarded, and
            // NameNotFoundException maps to false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            /* package info found means that it is installed in phone*/
            installed = true;
        }//try
        catch (PackageManager.NameNotFoundException e) {
            /* package not found means that it is not installed in phone*/
            installed = false;
        }//catch
        return installed;

    }

    /**
     * Static accessors over the single private file named by preferenceFileName, each reaching it
     * through getPreferenceManager. Writes use apply(), so the disk write happens in the
     * background while later reads in the same process already see the new value.
     */
    public static class AppPreferences {
        /**
         * Save whether online mode is enabled
         *
         * @param isOnline with true value
         */
        public static void setOnlineMode(Context c, boolean isOnline) {
            SharedPreferences preferences = getPreferenceManager(c);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(ONLINE_MODE, isOnline);
            editor.apply();
        }

        public static boolean isOnlineMode(Context c) {
            SharedPreferences preferences = getPreferenceManager(c);
            // Online mode defaults to true when never set, while anime mode, image quality and
            // grid below default to false.
            return preferences.getBoolean(ONLINE_MODE, true);
        }

        public static void setAnimeMode(Context c, boolean isAnime) {
            SharedPreferences preferences = getPreferenceManager(c);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(ANIME_MODE, isAnime);
            editor.apply();
        }

        public static boolean isAnimeMode(Context c) {
            SharedPreferences preferences = getPreferenceManager(c);
            return preferences.getBoolean(ANIME_MODE, false);
        }

        public static void setImageQuality(Context c, boolean isImageQuality) {
            SharedPreferences preferences = getPreferenceManager(c);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(IMAGE_QUALITY, isImageQuality);
            editor.apply();
        }

        public static boolean isImageQuality(Context c) {
            SharedPreferences preferences = getPreferenceManager(c);
            return preferences.getBoolean(IMAGE_QUALITY, false);
        }


        public static void setCurrentDeck(Context c, int deckId) {

            SharedPreferences preferences = getPreferenceManager(c);
            SharedPreferences.Editor editor = preferences.edit();
            // getCurrentDeck returns -1 until an id is stored, the same value getDeckIdByName
            // returns when no deck matches.
            editor.putInt(KEY_CURRENT_DECK, deckId);
            editor.apply();
        }

        public static int getCurrentDeck(Context c) {

            SharedPreferences preferences = getPreferenceManager(c);
            return preferences.getInt(KEY_CURRENT_DECK, -1);
        }

        public static void setGrid(Context c, boolean isGrid) {
            SharedPreferences preferences = getPreferenceManager(c);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(IS_GRID, isGrid);
            editor.apply();
        }

        public static boolean isGrid(Context c) {
            SharedPreferences preferences = getPreferenceManager(c);
            return preferences.getBoolean(IS_GRID, false);
        }

        public static void setDbInitialized(Context c) {

            SharedPreferences preferences = getPreferenceManager(c);
            SharedPreferences.Editor editor = preferences.edit();
            // Only ever writes true; nothing in this class clears the flag, so isDbInitialized
            // keeps returning true once this has run.
            editor.putBoolean(INIT_DB_KEY, true);
            editor.apply();
        }

        public static boolean isDbInitialized(Context c) {
            SharedPreferences preferences = getPreferenceManager(c);
            return preferences.getBoolean(INIT_DB_KEY, false);
        }

        public static void setMyAdsCounter(Context c, int counter) {
            SharedPreferences preferences = getPreferenceManager(c);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(MY_ADS_COUNTER, counter);
            editor.apply();
        }

        public static int getMyAdsCounter(Context c) {
            SharedPreferences preferences = getPreferenceManager(c);
            // Defaults to 0; this class holds no increment logic for it and stores whatever
            // setMyAdsCounter is given.
            return preferences.getInt(MY_ADS_COUNTER, 0);
        }

        public static int getRegisterLater(Context c) {
            SharedPreferences preferences = getPreferenceManager(c);
            // Defaults to 0 until incrementRegisterLater first writes it.
            return preferences.getInt(REGISTER_LATER, 0);
        }

        public static void incrementRegisterLater(Context c) {
            int later = getRegisterLater(c);
            // Counts up by one per call and stops once the stored value is exactly 3: 0 → 1 → 2 →
            // 3, after which further calls write nothing.
            if (later == 3)
                return;
            else {
                SharedPreferences sharedPreferences = getPreferenceManager(c);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(REGISTER_LATER, ++later);
                editor.apply();
            }
        }

        public static void saveLogin(Context c, String uid, String password) {
            SharedPreferences preferences = getPreferenceManager(c);
            SharedPreferences.Editor editor = preferences.edit();
            // Both keys are put on one editor, so they are applied together; the password key
            // holds whatever PasswordCipher.encrypt returns, and getSavedAccount passes it back
            // through decrypt.
            editor.putString(USER_LOGIN, uid);
            //Save Encrypted password
            editor.putString(USER_PASSWORD, PasswordCipher.encrypt(password));
            editor.apply();
        }

        public static void clearLogin(Context c) {
            SharedPreferences preferences = getPreferenceManager(c);
            SharedPreferences.Editor editor = preferences.edit();
            // Removes both keys, so getSavedAccount returns null afterwards because the uid is
            // gone.
            editor.remove(USER_LOGIN);
            editor.remove(USER_PASSWORD);
            editor.apply();
        }

        private static SharedPreferences getPreferenceManager(Context context) {
            // MODE_PRIVATE limits the file to this app; the platform caches the SharedPreferences
            // instance per file name, so reopening it on each call does not reread the file.
            return context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
        }

        public static UserAccount getSavedAccount(Context c) {
            SharedPreferences preferences = getPreferenceManager(c);
            String uid = preferences.getString(USER_LOGIN, null);
            // The uid alone decides whether an account exists. The password is read only after a
            // uid is found, and is handed to decrypt even if that key is missing.
            if (uid == null)
                return null;
            //Extract the encrypted password
            String encrypted = getPreferenceManager(c).getString(USER_PASSWORD, null);
            String password = PasswordCipher.decrypt(encrypted);
            UserAccount account = new UserAccount();
            account.setUid(uid);
            account.setPassword(password);
            return account;
        }


        //Constants Segment
        private static final String preferenceFileName = "pref1";
        /**
         * These strings are the keys persisted in the file, so renaming one leaves values stored
         * under the old key unreadable through these accessors.
         */
        private static final String KEY_CURRENT_DECK = "current_deck";
        private static final String INIT_DB_KEY = "initDB";
        private static final String IS_GRID = "isGrid";
        private static final String MY_ADS_COUNTER = "myAds_counter";
        private static final String REGISTER_LATER = "register_later";
        private static final String USER_PASSWORD = "password";
        private static final String USER_LOGIN = "uid";
        private static final String IMAGE_QUALITY = "image_quality";
        private static final String ANIME_MODE = "animeMode";
        private static final String ONLINE_MODE = "onlineMode";
    }//class AppPreferences


    /**
     * Static data access for decks and cards. Each method closes the cursors it opens on a normal
     * return, except the cursors it returns, which the caller must close.
     */
    public static class DeckDatabase {
        public static boolean isDeckNameExists(Context c, String newDeckName) {
            Cursor cur = c.getContentResolver().query(
                    DatabaseContract.DeckContract.CONTENT_URI,
                    null,
                    "name = ?",
                    new String[]{newDeckName},
                    null
            );
            // Returns false only when the cursor exists and holds no row; a null cursor falls
            // through to true, so the name is then treated as taken.
            if (cur != null) {
                if (cur.getCount() < 1) {
                    cur.close();
                    return false;
                }
            }
            if (cur != null)
                cur.close();
            return true;
        }

        public static void deleteDeck(Context context, int deckId) {
            // Deletes the deck row first, then its deck_card rows through clearDeckCards. Both
            // deletes go straight to the writable database rather than through the content
            // resolver.
            YugiProvider.openWritableDatabase(context).delete(
                    "deck",
                    "id = ?",
                    new String[]{"" + deckId}
            );

            clearDeckCards(context, deckId);
        }


        public static void clearDeckCards(Context context, int deckId) {
            // Deletes every copy in all three parts for the deck but leaves the deck row itself in
            // place.
            SQLiteDatabase db = YugiProvider.openWritableDatabase(context);
            db.delete(
                    "deck_card",
                    "deck_id = ?",
                    new String[]{"" + deckId}
            );
        }

        public static void addCardToFavorite(Context c, Card card) {
            ContentValues cv = new ContentValues();
            // Favorite is looked up by name on every call, and when no such deck exists the row is
            // written with deck_id -1. Favorites are always stored in part 1.
            cv.put("deck_id", getDeckIdByName(c, "Favorite"));
            cv.put("card_id", card.getId());
            cv.put("inPart", 1);
            c.getContentResolver().insert(DatabaseContract.DeckCardContract.CONTENT_URI, cv);
        }

        public static void removeFavoriteCard(Context c, Card card) {
            int fav = getDeckIdByName(c, "Favorite");
            // The ROWID subquery with limit 1 deletes a single matching row, so each call removes
            // only one copy even if several were added.
            c.getContentResolver().delete(DatabaseContract.DeckCardContract.CONTENT_URI,
                    "ROWID in (select ROWID from deck_card where deck_id=? and card_id=? and inPart =1 limit 1 )",
                    new String[]{"" + fav, "" + card.getId()});
        }

        public static boolean isCardInFavorite(Context c, Card card) {
            int fav = getDeckIdByName(c, "Favorite");
            // Counts matching rows across all parts of the Favorite deck and returns true only
            // when the count is exactly 1; a null cursor gives false.
            Cursor cur = YugiProvider.rawQuery(
                    c,
                    "select count(*) from deck_card where card_id = ? and deck_id = ? ;",
                    new String[]{"" + card.getId(), "" + fav});

            if (cur == null) {
                return false;
            } else {
                cur.moveToNext();
                int count = cur.getInt(0);
                cur.close();
                return count == 1;
            }
        }

        public static Cursor getFavoriteCards(Context c) {
            // Returns an open cursor over part 1 of Favorite, the part addCardToFavorite writes
            // to.
            return queryDeckCards(c, getDeckIdByName(c, "Favorite"), 1);
        }

        public static int getDeckIdByName(Context c, String name) {
            // Returns the id of the first row with that name, or -1 when no row matches or the
            // query yields no cursor.
            Cursor cur = YugiProvider.rawQuery(c, "select id from deck where name = ?;", new String[]{name});
            if (cur == null || cur.getCount() == 0) {
                if (cur != null) cur.close();
                return -1;
            } else {
                cur.moveToNext();
                int id = cur.getInt(0);
                cur.close();
                return id;
            }
        }

        public static int getDataVersion(Context c) {
            // Expects the data_version row in settings to exist, because moveToNext and getInt run
            // without checking for a row.
            Cursor dataCur = YugiProvider.rawQuery(c, "select value from settings where name = 'data_version'", null);
            dataCur.moveToNext();
            int curr_Version = dataCur.getInt(0);
            dataCur.close();
            return curr_Version;
        }

        public static Cursor getCardsByIds(Context c, String Ids) {
            // Ids is spliced verbatim into the IN list, so it must already be comma-separated ids:
            // "3,7,9" becomes select * from card where _id in (3,7,9). The cursor is returned
            // open.
            String statement = ("select * from card where _id in ($$$$)").replace("$$$$", Ids);
            Cursor cur = YugiProvider.rawQuery(c, statement, null);
            return cur;
        }


        public static void insertRow(Context c, String table, ContentValues cv) {
            // The markers 111 and 222 are replaced below by the column list and the value list.
            // Both are built in the same loop, so each column lines up with its value whatever
            // order keySet yields.
            String statement = " INSERT INTO " + table + "(111) VALUES(222);";
            String keysStatement = "";
            String valuesStatement = "";
            Set<String> keys = cv.keySet();
            int i = 0;
            for (String k : keys) {
                i++;
                String value = cv.getAsString(k);
                // Each value is read as text and quoted by sqlEscapeString, except the literal
                // string null, which goes in bare so SQL stores NULL; numbers therefore go in as
                // quoted text and rely on SQLite column affinity.
                if (!value.equals("null")) {
                    value = DatabaseUtils.sqlEscapeString(value);
                }
                // Only the first pair gets no leading comma. For example, cv {name=Blue, atk=3000}
                // on table card gives INSERT INTO card(name,atk) VALUES('Blue','3000'), in keySet
                // order.
                if (i == 1) {
                    keysStatement += k;
                    valuesStatement += "" + value + "";
                } else {
                    keysStatement += "," + k;
                    valuesStatement += "," + value + "";
                }

            }
            statement = statement.replace("111", keysStatement);
            statement = statement.replace("222", valuesStatement);
            SQLiteDatabase db = YugiProvider.openWritableDatabase(c);
            db.execSQL(statement);
        }

        public static void updateRow(Context c, String table, String whereIdEqual, ContentValues cv) {
            // whereIdEqual is appended unquoted after _id =, and the marker becomes the col =
            // value list, escaped as in insertRow: {atk=2500} with id 5 gives UPDATE card SET atk
            // = '2500' WHERE _id = 5.
            String statement = " UPDATE " + table + " SET $$$$$$$$$$$ WHERE _id = " + whereIdEqual;
            String keysStatement = "";
            Set<String> keys = cv.keySet();
            int i = 0;
            for (String k : keys) {
                i++;
                String value = cv.getAsString(k);
                if (!value.equals("null")) {
                    value = DatabaseUtils.sqlEscapeString(value);
                }
                if (i == 1) {
                    keysStatement += k + " = " + value + "";
                } else {
                    keysStatement += "," + k + " = " + value + "";
                }

            }
            statement = statement.replace("$$$$$$$$$$$", keysStatement);
            SQLiteDatabase db = YugiProvider.openWritableDatabase(c);
            db.execSQL(statement);
        }

        public static void setDataVersion(Context context, int version) {
            SQLiteDatabase db = YugiProvider.openWritableDatabase(context);
            // The version is bound as an argument. An UPDATE that matches no row changes nothing,
            // so the data_version row must already exist.
            db.execSQL("update settings set value = ? where name = 'data_version'", new String[]{version + ""});
        }

        public static Cursor queryDeckCards(Context c, int deckId, int in_part) {
            // DISTINCT returns each card once, however many copies the deck holds in that part;
            // in_part takes the 1 main, 2 extra, 3 side codes.
            String stmt = "select DISTINCT "
                    + "card._id as _id\n,card.name as name ,card.cardType_id as cardType_id\n,"
                    + "card.property_id as property_id , card.attribute_id as attribute_id\n,"
                    + "card.rank as rank, card.pendulemScale as pendulemScale,\n"
                    + " card.justOCG as justOCG,card.justTCG as justTCG,card.tcgStatus as tcgStatus \n "
                    + ",card.monsterType_id as monsterType_id, \n "
                    + "card.atk as atk , card.def as def , card.level as level,card.link as link,card.linkArrow as linkArrow"
                    + " from ( (select card_id from deck_card where deck_id = ? and inPart= ?) inner join deck) "
                    + " inner join card on card_id = card._id ;";
            Cursor cur = YugiProvider.rawQuery(
                    c,
                    stmt,
                    new String[]{"" + deckId, "" + in_part}
            );
            return cur;
        }

        public static String getDeckName(Context c, int deckId) {
            // Returns null for an unknown id or a null cursor; otherwise it returns the name from
            // the first row.
            Cursor nameCur = YugiProvider.rawQuery(
                    c,
                    "select name from deck where id = " + deckId + ";",
                    null
            );
            if (nameCur != null) {
                if (nameCur.getCount() == 0) {
                    nameCur.close();
                    return null;
                } else {
                    nameCur.moveToNext();
                    String name = nameCur.getString(0);
                    nameCur.close();
                    return name;
                }
            } else {
                return null;
            }

        }
        static int getCardIdByPrintTag(Context c, String printTag) {
            // Returns the card_id of the first card_booster row with this print tag, or -1 when no
            // row matches or the cursor is null; hasMultiplePrints tells whether more than one row
            // shares the tag.
            Cursor cur = YugiProvider.rawQuery(c, "select card_id from card_booster where printTag = ?",
                    new String[]{printTag});
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToNext();
                    int id = cur.getInt(0);
                    cur.close();
                    return id;
                } else {
                    cur.close();
                    return -1;
                }
            } else {
                return -1;
            }
        }
        public static String getBoosterName(Context c, long boosterId) {
            Cursor boosterNameCur = YugiProvider.rawQuery(c,
                    "select name from booster where _id = " + boosterId,
                    null);
            // Returns an empty string only when the cursor is null; the read after moveToNext
            // expects a booster row to exist for boosterId.
            if (boosterNameCur == null)
                return "";
            boosterNameCur.moveToNext();
            String boosterName = boosterNameCur.getString(0);
            boosterNameCur.close();
            return boosterName;
        }

        public static Card getCardById(Context context, long id) {
            Log.d("traceCard", "Utils.getCardById() start");
            // Queries the single-card URI built by appending id, using CardContract's full
            // projection. It returns null only when the resolver gives no cursor.
            Cursor cur = context.getContentResolver().query(
                    ContentUris.withAppendedId(DatabaseContract.CardContract.CONTENT_URI, id),
                    DatabaseContract.CardContract.getFullProjection(),
                    null,
                    null,
                    null
            );
            if (cur == null)
                return null;
            cur.moveToNext();
            Card card = Card.fromCursor(cur);
            cur.close();
            return card;
        }

        // inPart: 1 main deck, 2 extra deck, 3 side deck
        public static boolean addCardToDeck(Context c, int deckId, Card card) {
            // The target part comes from the card itself. The checks run in order, part size first
            // and then copies in the deck, and only a card that passes both is inserted as one new
            // row.
            ContentValues cv = new ContentValues();
            cv.put("deck_id", deckId);
            cv.put("card_id", card.getId());
            cv.put("inPart", card.getDeckPart());
            int cardCount = Deck.countInPart(c, deckId, card.getDeckPart());
            // The limits are checked with ==, so a main deck holding 59 accepts one more card and
            // rejects at 60; parts other than 1 and 2 get no size check here.
            if (card.getDeckPart() == 1 && cardCount == 60) {
                Toast.makeText(
                        c,
                        "Main deck can have maximum of 60 cards.",
                        Toast.LENGTH_SHORT
                ).show();
                return false;
            } else if (card.getDeckPart() == 2 && cardCount == 15) {
                Toast.makeText(
                        c,
                        "Extra deck can have maximum of 15 cards.",
                        Toast.LENGTH_SHORT
                ).show();
                return false;
            } else {
                // Copies are counted with Deck.countInDeck, which takes no part argument; with 2
                // copies the insert makes 3 and the next call is rejected. Favorite is exempt, and
                // its id is looked up only when the count is already 3.
                int currentRepeatedCardCount = Deck.countInDeck(c, deckId, card.getId());
                if (currentRepeatedCardCount == 3 && deckId != Utils.DeckDatabase.getDeckIdByName(c, "Favorite")) {
                    Toast.makeText(c, "Max number to add card in deck is 3.", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    c.getContentResolver().insert(DatabaseContract.DeckCardContract.CONTENT_URI, cv);
                    return true;
                }
            }
        }

        public static boolean addCardToSideDeck(Context c, int deckId, Card card) {
            // Follows the same flow as addCardToDeck, but fixed to part 3 with a 15-card cap. The
            // three-copy check uses the same countInDeck call, with no part argument.
            ContentValues cv = new ContentValues();
            cv.put("deck_id", deckId);
            cv.put("card_id", card.getId());
            cv.put("inPart", 3);
            int cardCount = Deck.countInPart(c, deckId, 3);
            if (cardCount == 15) {
                Toast.makeText(c, "Side deck can have maximum of 15 cards.", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                int currentRepeatedCardCount = Deck.countInDeck(c, deckId, card.getId());
                if (currentRepeatedCardCount == 3 && deckId != Utils.DeckDatabase.getDeckIdByName(c, "Favorite")) {
                    Toast.makeText(c, "Max number to add card in deck is 3.", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    c.getContentResolver().insert(DatabaseContract.DeckCardContract.CONTENT_URI, cv);
                    return true;
                }
            }
        }


        public static boolean hasMultiplePrints(Context c, String printTag) {
            Cursor cur = YugiProvider.rawQuery(c, "select card_id from card_booster where printTag = ?",
                    new String[]{printTag});
            if (cur == null) {
                return false;
            } else {
                boolean hasMultiplePrints;
                // True when two or more card_booster rows share the tag; zero or one row gives
                // false.
                hasMultiplePrints = cur.getCount() > 1;
                cur.close();
                return hasMultiplePrints;
            }
        }

        public static void removeCardFromDeck(Context c, int deckId, Card card) {

            // Deletes one row from part 1 or 2, whichever the subquery finds first, so side-deck
            // copies are untouched.
            c.getContentResolver().delete(DatabaseContract.DeckCardContract.CONTENT_URI,
                               "ROWID in (select ROWID from deck_card where deck_id=? and card_id=? and ( inPart =1 or inPart=2 ) limit 1 )",
                               new String[]{"" + deckId, "" + card.getId()});

        }

        public static void removeSideDeckCard(Context c, int deckId, Card card) {
            // Counterpart for part 3: removes one side-deck copy per call and leaves main and
            // extra rows untouched.
            c.getContentResolver().delete(DatabaseContract.DeckCardContract.CONTENT_URI,
                    "ROWID in (select ROWID from deck_card where deck_id=? and card_id=? and inPart =3 limit 1 )",
                    new String[]{""+deckId,""+card.getId()});
        }

    }//Our Class DeckDatabase

}//Outer Class Utils
