package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.database.Cursor;

public class XyzPendulumMonsterCard extends PendulumMonsterCard {

	private int rank;
	
	/**
	 * The full constructor also reads every column the superclass needs.
	 */
	public XyzPendulumMonsterCard(Cursor cursor)
	{
		super(cursor);

		rank = cursor.getInt(cursor.getColumnIndex("rank"));
	}
	
	/**
	 * The lite superclass constructor is always used, whatever lite holds.
	 */
	public XyzPendulumMonsterCard(Cursor cursor,boolean lite)
	{
		super(cursor,true);

		rank = cursor.getInt(cursor.getColumnIndex("rank"));
	}

	public int getRank() {
		return rank;
	}
	
}
