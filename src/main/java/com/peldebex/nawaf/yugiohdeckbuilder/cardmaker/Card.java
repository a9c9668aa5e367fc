/*
 * Abstract base for a card read from one database cursor row, with factories that pick the
 * concrete subclass from the row's cardType_id. The full constructor tolerates missing status and
 * region columns. The lite constructor expects tcgStatus, justTCG and justOCG to be present and
 * skips text and passcode. Printings are modelled as CardVersion objects, either queried fresh
 * through getVersions or stored and read back through setVersions and getVersionList. A set of
 * per-type fraction arrays and a deck-part number are also derived from cardType_id.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.cardmaker;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.peldebex.nawaf.yugiohdeckbuilder.Utils;
import com.peldebex.nawaf.yugiohdeckbuilder.database.DatabaseContract;
import com.peldebex.nawaf.yugiohdeckbuilder.database.YugiProvider;
import com.peldebex.nawaf.yugiohdeckbuilder.PriceFragment.PriceInfo;

import java.util.ArrayList;

public abstract class Card {
	/**
	 * One printing of a card, made of its booster, rarity and print tag, plus price data attached
	 * later.
	 */
	public static class CardVersion{
		private int boosterId;
		private String printTag;
		private int rarity;
		private String rarityName;
		private String boosterName;
                /**
                 * Null until setPriceInfo is called.
                 */
                private PriceInfo priceInfo;

		CardVersion(Context context,int boosterId,int rarity,String printTag){
			this.boosterId = boosterId;
			this.rarity = rarity;
			this.printTag = printTag;

			// Without a context the booster name stays null, while the rarity name is still
			// resolved.
			if(context!=null) {
				boosterName = Utils.DeckDatabase.getBoosterName(context, boosterId);
			}
			
			rarityName = DatabaseContract.CardBoosterContract.rarityName(rarity);
		}

                public PriceInfo getPriceInfo() {
                    return priceInfo;
                }

                public void setPriceInfo(PriceInfo priceInfo) {
                    this.priceInfo = priceInfo;
                }

		public String getBoosterName() {
			return boosterName;
		}
		public String getRarityName(){
			return rarityName;
		}
		public String getPrintTag(){
			return printTag;
		}
		
	}
	
	private int id;
	private String name;
	private int cardType;
	private String text;
	private String passcode;
	private String tcgStatus;
	private String ocgStatus;

        private boolean justTcg = false;
        private boolean justOcg = false;
	
	/**
	 * Filled only through setVersions, because getVersions does not store its result here.
	 */
	private ArrayList<CardVersion> versions;


	public Card(Cursor cursor)
	{
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		cardType = cursor.getInt(cursor.getColumnIndex("cardType_id"));

		text = cursor.getString(cursor.getColumnIndex("cardText"));
		passcode = cursor.getString(cursor.getColumnIndex("passcode"));

        if(cursor.getColumnIndex("tcgStatus")!=-1)
		    tcgStatus = cursor.getString(cursor.getColumnIndex("tcgStatus"));
		
        if(cursor.getColumnIndex("ocgStatus")!=-1)
		    ocgStatus = cursor.getString(cursor.getColumnIndex("ocgStatus"));
        
        // Set to true when the justTCG column exists and holds any non-null value. The value
        // itself is not inspected, so "0" also sets it. justOCG below follows the same rule.
        if(cursor.getColumnIndex("justTCG")!=-1&&cursor.getString(cursor.getColumnIndex("justTCG"))!=null) {
            justTcg = true;
        }
        if(cursor.getColumnIndex("justOCG")!=-1&&cursor.getString(cursor.getColumnIndex("justOCG"))!=null) {
            justOcg = true;
        }
		
	}
	
	public Card(Cursor cursor,boolean lite)
	{
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		cardType = cursor.getInt(cursor.getColumnIndex("cardType_id"));
		tcgStatus = cursor.getString(cursor.getColumnIndex("tcgStatus"));
        if(cursor.getString(cursor.getColumnIndex("justTCG"))!=null) {
            justTcg = true;
        }
        if(cursor.getString(cursor.getColumnIndex("justOCG"))!=null) {
            justOcg = true;
        }
	}
	
	public static Card fromCursor(Cursor cursor)
	{
		int cardType = cursor.getInt(cursor.getColumnIndex("cardType_id"));
		
		// Type 25 is tested first. For example, type 7 yields XyzMonsterCard, and any id not
		// listed, such as 5, falls through to MonsterCard.
		if(cardType == 25)
		{
			return new XyzPendulumMonsterCard(cursor);
		}
		else if (cardType==1||cardType==2) {
			return new PropertyCard(cursor);
		}else if (cardType==10||cardType==21
				||cardType==24||cardType==26
				||cardType==27||cardType==30
				||cardType==34||cardType==35) {
			return new PendulumMonsterCard(cursor);
		}else if(cardType==7||cardType==20)
        {
            return new XyzMonsterCard(cursor);
        }else if(cardType==32||cardType==33)
        {
            return new LinkMonsterCard(cursor);
        }else {
			return new MonsterCard(cursor);
		}
	}
        
	public static String buildImageUrl(String id)
	{
		return "http://images.example/ygodeck/images/cards/"+id+".webp";
	}
	
	/**
	 * Uses the same dispatch as fromCursor but calls each subclass's lite constructor, so the
	 * cursor must carry the columns those constructors read without checks.
	 */
	public static Card fromCursorLite(Cursor cursor)
	{
		int cardType = cursor.getInt(cursor.getColumnIndex("cardType_id"));

		if(cardType == 25)
		{
			return new XyzPendulumMonsterCard(cursor,true);
		}
		else if (cardType==1||cardType==2) {
			return new PropertyCard(cursor,true);
		}else if (cardType==10||cardType==21
				||cardType==24||cardType==26
				||cardType==27||cardType==30
				||cardType==34||cardType==35) {
			return new PendulumMonsterCard(cursor,true);
		}else if(cardType==7||cardType==20)
		{
			return new XyzMonsterCard(cursor,true);
		}else if(cardType==32||cardType==33)
		{
			return new LinkMonsterCard(cursor,true);
		}else {
			return new MonsterCard(cursor,true);
		}
	}
	
	private String imageFileName()
	{
		// Spaces and hyphens become underscores, so "Blue-Eyes White" becomes "Blue_Eyes_White".
		return name.replaceAll(" ", "_").replaceAll("-", "_");
	}

        public String getPreviewUrl()
        {
            return "http://images.example/ygodeck/images/card_preview/"+id+".webp";
        }

	public String getImageUrl(Context context,int width,int height)
	{
		// When the quality preference is on, the requested width and height are passed as query
		// parameters. Otherwise a fixed-size file named after the id is used.
		if(Utils.AppPreferences.isImageQuality(context))
                    return "http://images.example/ygodeck/images/cards_HQ/?card="+id+"&w="+width+"&h="+height;
		else
		    return "http://images.example/ygodeck/images/cards/"+id+".webp";
	}

	public String getFullImageUrl()
	{
		return "https://static-3.studiobebop.net/ygo_data/card_images/"+imageFileName()+".jpg";
	}
	
	public abstract int getCategory();
	
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public int getCardType() {
		return cardType;
	}
	public String getText() {
		return text;
	}
	public String getPasscode() {
		return passcode;
	}
	public String getTcgStatus() {
		return tcgStatus;
	}
	public String getOcgStatus() {
		return ocgStatus;
	}

    public boolean isJustOcg() {
        return justOcg;
    }

    public boolean isJustTcg() {
        return justTcg;
    }

    public ArrayList<CardVersion> getVersions(Context context) {

		// Runs a new card_booster query on each call and returns a fresh list with one CardVersion
		// per row, and each of these may also look up its booster name. An empty list means the
		// card has no printings.
		Log.d("traceCard","Card: getVersions() start");
		ArrayList<CardVersion> versions = new ArrayList<>();
		String query = "select booster_id,printTag,rarity from card_booster where card_id = " + getId();
		Cursor cursor = YugiProvider.rawQuery(context,query, null);
		
		while(cursor.moveToNext())
		{
			int boosterId = cursor.getInt(cursor.getColumnIndex("booster_id"));
			int rarity = cursor.getInt(cursor.getColumnIndex("rarity"));
			String printTag = cursor.getString(cursor.getColumnIndex("printTag"));
			CardVersion cardVersion = new CardVersion(context, boosterId, rarity, printTag);
			versions.add(cardVersion);
		}
		cursor.close();

		return versions;
    }

	public ArrayList<CardVersion> getVersionList(){
		// Returns an empty list instead of null when no versions were set, but that empty list is
		// not kept.
		return versions!=null? versions : new ArrayList<>();
    }

	public void setVersions(ArrayList<CardVersion> versions) {
		this.versions = versions;
	}

	/**
	 * Returns four fractions chosen by cardType_id, and any type not in a case, such as 28, gets
	 * the default set. Each call builds a new array, so callers may change it freely.
	 */
	public double[] getArtBounds()
	{
		// default
		double bounds[] = new double[]{
                        0.765,0.524,0.122,0.180
                };

		switch(cardType){
			case 2:
			case 7:
			case 20:
			{
				bounds = new double[]{
						0.762,0.524,0.120,0.183
				};
			}break;
			case 6:
			case 12:
			case 29:
			{
				bounds = new double[]{
						0.767,0.523,0.120,0.181
				};
			}break;
			case 10:
			case 21:
			case 24:
			case 26:
			case 34:
			case 35:
			{
				bounds = new double[]{
						0.877,0.446,0.062,0.177
				};
			}break;
			case 25:
			{
				bounds = new double[]{
						0.869,0.447,0.064,0.176
				};
			}break;
			case 27:
			case 30:
			{
				bounds = new double[]{
						0.867,0.446,0.065,0.178
				};
			}break;
			case 32:
			case 33:
			{
				bounds = new double[]{
						0.756,0.523,0.127,0.185
				};
			}break;
		}
		
		return bounds;
	}

	public double[] getFrameBounds()
	{
		double bounds[] = new double[]{
				0.957,	0.705,	0.022,	0.015
		};
		
                // Types 7 and 20 get their own set, and types 9, 17 and 19 differ from the default
                // only in the first value.
                switch(cardType)
                {
                    case 7:
					case 20:
                        {
                            bounds = new double[]{
                                    0.962,	0.709,	0.020,	0.012
                            };
                        }break;

                    case 9:
                    case 17:
					case 19:
                            {
					bounds = new double[]{
				0.959,	0.705,	0.022,	0.015
		};
                            }break;
				}
		return bounds;
	}

	public boolean hasBlackFrame() {
		// Covers the same two types that fromCursor builds as XyzMonsterCard and that
		// getFrameBounds treats separately.
		return cardType == 7 || cardType == 20;
	}

	public int getDeckPart()
	{
		// Returns 1 for the listed type ids and 2 for every other id. For example, type 21 gives 1
		// and type 7 gives 2.
		switch(cardType)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 8:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 18:
		case 21:
		case 22:
		case 23:
		case 24:
		case 26:
		case 28:
		case 29:
		case 34:
		case 35:
			return 1;
		default:
			return 2;
		}
	}
}
