/*
 * Card subclass that holds an attribute, monster type, level, attack and defence, with attack and
 * defence kept as the strings stored in the row.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.database.Cursor;

import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;

public class MonsterCard extends Card {
	
	private int attributeId;
	private int monsterType;
	private int level;
	private String atk;
	private String def;
	
	public MonsterCard(Cursor cursor)
	{
		super(cursor);
		
		attributeId = cursor.getInt(cursor.getColumnIndex("attribute_id"));
		// Monster type is the only optional column here and stays 0 when absent, while
		// attribute_id, level, atk and def must exist.
		if(cursor.getColumnIndex("monsterType_id")!=-1) {
            monsterType = cursor.getInt(cursor.getColumnIndex("monsterType_id"));
        }
		level = cursor.getInt(cursor.getColumnIndex("level"));
		atk = cursor.getString(cursor.getColumnIndex("atk"));
		def = cursor.getString(cursor.getColumnIndex("def"));
	}
	
	public MonsterCard(Cursor cursor,boolean lite)
	{
		// The base is always built through its lite constructor, whatever the lite argument holds.
		super(cursor,true);

		attributeId = cursor.getInt(cursor.getColumnIndex("attribute_id"));
		monsterType = cursor.getInt(cursor.getColumnIndex("monsterType_id"));
		level = cursor.getInt(cursor.getColumnIndex("level"));
		atk = cursor.getString(cursor.getColumnIndex("atk"));
		def = cursor.getString(cursor.getColumnIndex("def"));
	}

	@Override
	public int getCategory() {
		return attributeId;
	}
	
	public int getMonsterType()
	{
		return monsterType;
	}

	public int getLevel() {
		return level;
	}

	public String getAtk() {
		return atk;
	}

	public String getDef() {
		return def;
	}
	
	public String getLabel() {
		// Builds a bracketed label from the monster type name and the card type name, joined by "
		// / ".
		return "["+DatabaseContract.CardContract.monsterTypeName(getMonsterType())+" / "+ DatabaseContract.CardContract.cardTypeName(getCardType())+"]";
	}
}
