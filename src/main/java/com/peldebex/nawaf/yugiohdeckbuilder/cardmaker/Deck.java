/*
 * Holds a deck's cards as three cursors, one per part, built either from a saved deck id or from a
 * JSON array of card entries. The id constructor loads the name and queries parts 1, 2 and 3. The
 * JSON constructor uses deckId -1, sorts the entries into main, extra and side lists, fills the
 * given DeckItem, and queries the cards by comma-joined id lists. Static helpers count deck_card
 * rows for a deck, card or part without creating a Deck.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.peldebex.nawaf.yugiohdeckbuilder.DeckAdapter;
import com.peldebex.nawaf.yugiohdeckbuilder.Utils;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deck {
    private Cursor mainCursor;
    private Cursor extraCursor;
    private Cursor sideCursor;
    private Context context;

    /**
     * The value -1 marks a deck built from JSON rather than read by id.
     */
    private final int deckId;
    private String name;

    public Deck(Context context,int deckId)
    {
        this.context = context;
        this.deckId = deckId;
        name = Utils.DeckDatabase.getDeckName(context,deckId);

        loadCursors();
    }
    
    public Deck(Context context,JSONArray cardsArr, DeckAdapter.DeckItem deckItem){
        this.context = context;
        this.deckId = -1;
        
        // With a null context nothing is parsed, so the cursors stay null. This constructor never
        // sets the name, which stays null until setName is called.
        if(context!=null)
        populateFromJson(cardsArr,deckItem);
    }
    
    public static int countInMainDeck(Context context,int deckId,int cardId)
    {
        
        // Parts 1 and 2 are both counted here.
        String query = "select count(*) from deck_card where card_id=" + cardId +
        " and deck_id = " + deckId + " and ( inPart=2 or inPart =1);";
        Cursor cursor = YugiProvider.rawQuery(context,query,null);

        // A count(*) query with no grouping returns exactly one row, so the first row can be read
        // without a check.
        cursor.moveToNext();

        int fetchedCount = cursor.getInt(0);

        cursor.close();

        return fetchedCount;
          
    }
    
    private void populateFromJson(JSONArray cardsArr, DeckAdapter.DeckItem deckItem){
        StringBuilder mainPart = new StringBuilder();
        StringBuilder extraPart = new StringBuilder();
        StringBuilder sidePart = new StringBuilder();
        
        Log.d("cardsLengthArr",""+"cardsArr length: " + cardsArr.length());

        for(int i = 0 ; i < cardsArr.length() ; i++)
        {
            try {
                JSONObject cardJsonObj = cardsArr.getJSONObject(i);
                
                // An entry missing either key throws before anything is appended, so the whole
                // entry is logged and skipped.
                String inPart = cardJsonObj.getString("inPart");
                String card_id = cardJsonObj.getString("card_id");
                
                // Only "1" and "2" are matched. Any other inPart value, including "3" or an
                // unexpected string, goes to the side part.
                switch (inPart) {
                    // Fill Main Part
                    case "1":
                        mainPart.append(card_id).append(",");
                        // The deckItem and its three lists must not be null, because ids are added
                        // to them directly.
                        deckItem.getMainCards().add(card_id);
                        break;
                    // Fill Extra Part
                    case "2":
                        extraPart.append(card_id).append(",");
                        deckItem.getExtraCards().add(card_id);
                        break;
                    // Fill Side Part
                    default:
                        sidePart.append(card_id).append(",");
                        deckItem.getSideCards().add(card_id);
                        break;
                }
                
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // removing last separator
        if(mainPart.toString().contains(","))
        mainPart.deleteCharAt(mainPart.length()-1);
        if(extraPart.toString().contains(","))
        extraPart.deleteCharAt(extraPart.length()-1);
        if(sidePart.toString().contains(","))
        sidePart.deleteCharAt(sidePart.length()-1);
        
Log.d("mainPartFixed",mainPart.toString());
        
        mainCursor = Utils.DeckDatabase.getCardsByIds(context,mainPart.toString());
        extraCursor = Utils.DeckDatabase.getCardsByIds(context,extraPart.toString());
        sideCursor = Utils.DeckDatabase.getCardsByIds(context,sidePart.toString());
        
        
    }
    
    public static int countInSideDeck(Context context,int deckId,int cardId)
    {

        String query = "select count(*) from deck_card where card_id=" + cardId +
        " and deck_id = " + deckId + " and inPart =3;";
        Cursor cursor = YugiProvider.rawQuery(context,query,null);

        cursor.moveToNext();

        int fetchedCount = cursor.getInt(0);

        cursor.close();

        return fetchedCount;
    }
    
    public static int countInDeck(Context context,int deckId, int cardId)
    {

        // There is no inPart filter, so copies in every part are counted.
        String query = "select count(*) from deck_card where card_id=" + cardId +
                " and deck_id = " + deckId + ";";
        Cursor cursor = YugiProvider.rawQuery(context,query,null);

        cursor.moveToNext();

        int fetchedCount = cursor.getInt(0);
        cursor.close();

        return fetchedCount;
    }

    public static int countInPart(Context context,int deckId, int partId) {
        String query = "select count(*) from deck_card where deck_id= ? and inPart = ?;";
        // Unlike the other counts, this one binds the values as selection arguments instead of
        // joining them into the SQL.
        String[] selectionArgs = {deckId + "", partId + ""};
        Cursor cursor = YugiProvider.rawQuery(context,query, selectionArgs);

        cursor.moveToNext();

        int fetchedCount = cursor.getInt(0);
        cursor.close();

        return fetchedCount;
    }
    
    private void loadCursors()
    {
        // Parts 1, 2 and 3 fill the main, extra and side cursors in that order.
        mainCursor = Utils.DeckDatabase.queryDeckCards(context,deckId,1);
        extraCursor = Utils.DeckDatabase.queryDeckCards(context,deckId,2);
        sideCursor = Utils.DeckDatabase.queryDeckCards(context,deckId,3);
    }

    public Cursor getMainCursor() {
        return mainCursor;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public Cursor getExtraCursor() {
        return extraCursor;
    }

    public Cursor getSideCursor() {
        return sideCursor;
    }

    public int getDeckId() {
        return deckId;
    }

    public String getName() {
        return name;
    }

    public boolean hasMinimumCards() {
        String query = "SELECT count(*) from deck_card where deck_id = " + deckId + " and inPart = 1";

        Cursor cursor = YugiProvider.rawQuery(context, query, null);

        cursor.moveToNext();
        int mainCount = cursor.getInt(0);
        cursor.close();

        // Only part 1 is counted, so 39 cards gives false and 40 gives true.
        return (mainCount >= 40);
    }
}
