package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.database.Cursor;

public class MonsterCard2 extends MonsterCard {
    private int rank;

    public MonsterCard2(Cursor cursor) {
        super(cursor);
        rank = cursor.getInt(cursor.getColumnIndex("rank"));
    }

    public MonsterCard2(Cursor cursor,boolean isLite) {
        super(cursor,true);
        rank = cursor.getInt(cursor.getColumnIndex("rank"));
    }

    public int getRank() {
        return rank;
    }

}
