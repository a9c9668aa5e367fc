/*
 * Holds a booster's id, name and release date, loaded by id from the booster table, and derives
 * two image locations from the name or the id.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.content.Context;
import android.database.Cursor;

import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;

public class Booster {

	private int id;
	private String name;
	private String releaseDate;
	
	public Booster(int id,String name,String releaseDate)
	{
		this.id = id;
		this.name = name;
		this.releaseDate = releaseDate;
	}
	
	public static Booster fromDatabase(Context context,int boosterId)
	{
		// The id must match an existing row, because the cursor is read right after moveToNext
		// without checking its result.
		String query = "select name,releaseDate from booster where _id = "+boosterId;
		Cursor cursor = YugiProvider.rawQuery(context,query, null);
		cursor.moveToNext();
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String releaseDate = cursor.getString(cursor.getColumnIndex("releaseDate"));
		cursor.close();
		
		return new Booster(boosterId, name, releaseDate);
	}
	
	
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl()
	{
		// Names containing either league phrase share one fixed image, checked in this order. Any
		// other booster uses an image file named after its id, so id 42 maps to 42.webp.
		if(name.contains("Hobby League"))
			return "http://images.example/ygodeck/images/boosters/hobby_league.webp";
		else if(name.contains("Duelist League"))
			return "http://images.example/ygodeck/images/boosters/duelist_league.webp";
		else
			return "http://images.example/ygodeck/images/boosters/"+id+".webp";
	}
	public String getCloudinaryUrl()
	{
		// Uses the same name rules as getImageUrl, but the id-based case ends in the bare id with
		// no extension.
		if(name.contains("Hobby League"))
			return "https://res.cloudinary.com/YOUR_CLOUD_NAME/booster/hobby_league";
		else if(name.contains("Duelist League"))
			return "https://res.cloudinary.com/YOUR_CLOUD_NAME/booster/duelist_league";
		else
			return "https://res.cloudinary.com/YOUR_CLOUD_NAME/booster/"+id;
	}
	public String getReleaseDate() {
		return releaseDate;
	}
	
}
