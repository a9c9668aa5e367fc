/*
 * A Card that is built from the current cursor row and also reads its property_id column, with
 * getCategory choosing category 8 or 9 from the card type.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.database.Cursor;

public class PropertyCard extends Card {

    private int propertyId;

    public PropertyCard(Cursor cursor) {
        super(cursor);
        // The column is read from the row the cursor already points at, so the caller must
        // position the cursor before constructing the card.
        propertyId = cursor.getInt(cursor.getColumnIndex("property_id"));
    }

    public PropertyCard(Cursor cursor, boolean isLite) {
        super(cursor,true);
        propertyId = cursor.getInt(cursor.getColumnIndex("property_id"));
    }

    @Override
    public int getCategory() {
        // card type 1 maps to category 8, every other type to category 9
        return getCardType()==1?
                8:9;
    }

    public int getPropertyId() {
        return propertyId;
    }
}
