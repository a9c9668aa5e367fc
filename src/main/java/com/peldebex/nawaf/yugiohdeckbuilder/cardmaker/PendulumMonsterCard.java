/*
 * MonsterCard subclass that adds a pendulum scale and pendulum effect text, read from the pendulem
 * columns.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.database.Cursor;

public class PendulumMonsterCard extends MonsterCard {
private int pendulumScale;
    /**
     * Defaults to empty, so getPendulumEffect never returns null.
     */
    private String pendulumEffect = "";
    	
	public PendulumMonsterCard(Cursor cursor) {
		super(cursor);
		
		pendulumScale = cursor.getInt(cursor.getColumnIndex("pendulemScale"));

		if(cursor.getColumnIndex("pendulemEffect")!=-1&&cursor.getString(cursor.getColumnIndex("pendulemEffect"))!=null) {
            pendulumEffect = cursor.getString(cursor.getColumnIndex("pendulemEffect"));
        }
	}
	
	public PendulumMonsterCard(Cursor cursor,boolean lite)
	{
		super(cursor,true);
		// The lite constructor reads only the scale and leaves the effect empty.
		pendulumScale = cursor.getInt(cursor.getColumnIndex("pendulemScale"));
	}

	public int getPendulumScale() {
		return pendulumScale;
	}

	public String getPendulumEffect() {
		return pendulumEffect;
	}
}
