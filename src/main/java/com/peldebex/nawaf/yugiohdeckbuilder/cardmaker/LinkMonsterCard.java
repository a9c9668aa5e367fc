/*
 * Card subclass for the type ids that fromCursor routes here, adding an attribute, monster type,
 * link value, attack and an eight-character arrow string read from the row.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.database.Cursor;

import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;

public class LinkMonsterCard extends Card {

	private int attributeId;
	private int monsterType;
	private int link;
	private String atk;
	private String linkArrows;
	
	public LinkMonsterCard(Cursor cursor) {
		super(cursor);
		
		// In the full constructor the monster type, link and linkArrow columns are optional and
		// stay 0 or null when absent. The attribute_id and atk columns are required.
		attributeId = cursor.getInt(cursor.getColumnIndex("attribute_id"));
		if(cursor.getColumnIndex("monsterType_id")!=-1) {
            monsterType = cursor.getInt(cursor.getColumnIndex("monsterType_id"));
        }
		if(cursor.getColumnIndex("link")!=-1) {
            link = cursor.getInt(cursor.getColumnIndex("link"));
        }
		atk = cursor.getString(cursor.getColumnIndex("atk"));
		if(cursor.getColumnIndex("linkArrow")!=-1) {
            linkArrows = cursor.getString(cursor.getColumnIndex("linkArrow"));
            padLinkArrows();
        }
	}
	
	public LinkMonsterCard(Cursor cursor,boolean lite)
	{
		super(cursor,lite);

		attributeId = cursor.getInt(cursor.getColumnIndex("attribute_id"));
		// The lite constructor reads every column without checking, so all of them must be
		// present.
		monsterType = cursor.getInt(cursor.getColumnIndex("monsterType_id"));
		link = cursor.getInt(cursor.getColumnIndex("link"));
		atk = cursor.getString(cursor.getColumnIndex("atk"));
		linkArrows = cursor.getString(cursor.getColumnIndex("linkArrow"));
		
		padLinkArrows();
	}

	// left-pads the arrow flags with zeros to 8 characters
	private void padLinkArrows() {
		// A shorter string gains leading zeros, so "101" becomes "00000101". A longer string gives
		// a negative pad size and is left unchanged.
		if(linkArrows.length()!=8)
		{
			int padSize = 8-linkArrows.length();
			for (int i = 0; i < padSize; i++) {
				linkArrows = "0"+linkArrows;
			}
		}
	}

	@Override
	public int getCategory() {
		// The category is the attribute id.
		return attributeId;
	}
	
	public int getMonsterType()
	{
		return monsterType;
	}

	public int getLink() {
		return link;
	}

	public String getAtk() {
		return atk;
	}

	public String getLinkArrows() {
		return linkArrows;
	}
	
	public String getLabel() {
		return "["+DatabaseContract.CardContract.monsterTypeName(getMonsterType())+" / "+ DatabaseContract.CardContract.cardTypeName(getCardType())+"]";
	}
}
