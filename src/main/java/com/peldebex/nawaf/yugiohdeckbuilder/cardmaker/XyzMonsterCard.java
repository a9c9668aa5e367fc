/*
 * MonsterCard subclass that adds a rank, read from the rank column by both constructors, so that
 * column must be present.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.database.Cursor;

public class XyzMonsterCard extends MonsterCard {
    private int rank;

    public XyzMonsterCard(Cursor cursor) {
        super(cursor);
        rank = cursor.getInt(cursor.getColumnIndex("rank"));
    }

    public XyzMonsterCard(Cursor cursor,boolean isLite) {
        super(cursor,true);
        rank = cursor.getInt(cursor.getColumnIndex("rank"));
    }

    public int getRank() {
        return rank;
    }

}
