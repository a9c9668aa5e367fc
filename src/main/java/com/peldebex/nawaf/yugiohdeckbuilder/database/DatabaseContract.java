/*
 * Maps the numeric and string codes stored for cards, decks and booster listings to display names,
 * drawable resource IDs and query column lists. It also builds the content URIs for the deck_card,
 * deck, card and card_booster tables from one shared authority. The nested classes hold only
 * static members, so callers use them without creating instances. When a lookup finds no match,
 * the methods fall back in different ways: some return -1, some return an empty string or "-", and
 * some return a default name or drawable. Callers must check each method's fallback before using
 * its result.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.database;

import android.net.Uri;

import com.peldebex.nawaf.yugiohdeckbuilder.R;

public final class DatabaseContract {


    /**
     * Each CONTENT_URI below is this URI with one path segment appended, so changing the authority
     * here moves all four table URIs together.
     */
    private static final Uri BASE_URI = Uri.parse("content://com.peldebex.nawaf.yugiohdeckbuilder");

    public static abstract class DeckCardContract{
        /**
         * Uri.withAppendedPath adds deck_card as a single encoded segment after the base
         * authority. The deck, card and card_booster URIs are built the same way.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "deck_card");

    }

    public static abstract class DeckContract{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "deck");

    }

    public static abstract class CardContract {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "card");

        /**
         * Works as the reverse of propertyName for codes 1 to 7. Matching is exact and
         * case-sensitive, so "quick-play" or "Quick Play" gives -1. A null name throws
         * NullPointerException, because a switch on a String calls hashCode on it.
         */
        public static int propertyIdOf(String name) {
            switch (name) {
                case "Equip" : return 1;
                case "Continuous" : return 5;
                case "Counter" : return 6;
                case "Field" : return 2;
                case "Normal" : return 7;
                case "Quick-Play" : return 3;
                case "Ritual" : return 4;
                default: return -1;
            }
        }


        /**
         * Builds a new array on each call, so a caller may change its copy without affecting later
         * queries. It has 20 columns and is a superset of the summary and list projections. It is
         * the only projection that includes pendulemEffect and ocgStatus.
         */
        public static String[] getFullProjection() {
            return new String[] {
                    "_id",
                    "name",
                    "cardType_id",
                    "cardText",
                    "atk",
                    "attribute_id",
                    "def",
                    "justOCG",
                    "justTCG",
                    "level",
                    "monsterType_id",
                    "passcode",
                    "rank",
                    "property_id",
                    "pendulemScale",
                    "pendulemEffect",
                    "tcgStatus",
                    "ocgStatus",
                    "link",
                    "linkArrow"
            };
        }




        /**
         * Uses the same 1 to 7 codes as propertyIdOf. Any other value returns -1, including the -1
         * that propertyIdOf gives for an unknown name. -1 is not a usable resource ID, so it must
         * be checked before setting an image.
         */
        public static int propertyDrawable(int property) {
            switch (property) {
                case 5 : return R.drawable.property_continuous;
                case 6 : return R.drawable.property_counter;
                case 1 : return R.drawable.property_equip;
                case 2 : return R.drawable.property_field;
                case 3 : return R.drawable.property_quick_play;
                case 4 : return R.drawable.property_ritual;
                case 7 : return R.drawable.property_normal;
            }
            return -1;
        }

        /**
         * Unlike propertyDrawable, an unknown code does not fail here: it falls back to "Normal",
         * the same text as code 7. So propertyIdOf(propertyName(9)) gives 7, not 9 or -1.
         */
        public static String propertyName(int property) {
            switch (property) {
                case 5 : return "Continuous";
                case 6 : return "Counter";
                case 1 : return "Equip";
                case 2 : return "Field";
                case 3 : return "Quick-Play";
                case 4 : return "Ritual";
                case 7 : return "Normal";
            }
            return "Normal";
        }


        // Ban list status codes: F = forbidden, L = limited, S = semi-limited
        public static int banStatusDrawable(String status) {
            // Only the three restricted codes have icons. "U", "IL" and any other code return -1,
            // even though banStatusText gives them names. A null status throws
            // NullPointerException.
            switch (status) {
                case "F" : return R.drawable.forbidden;
                case "L" : return R.drawable.limited;
                case "S" : return R.drawable.semi_limited;
            }
            return -1;
        }

        /**
         * Returns 16 columns, in a new array on each call. These are the full projection without
         * cardText, passcode, pendulemEffect and ocgStatus.
         */
        public static String[] getSummaryProjection() {
            return new String[] {
                    "_id",
                    "name",
                    "cardType_id",
                    "atk",
                    "attribute_id",
                    "def",
                    "tcgStatus",
                    "justOCG",
                    "justTCG",
                    "level",
                    "monsterType_id",
                    "rank",
                    "property_id",
                    "pendulemScale",
                    "link",
                    "linkArrow"
            };
        }

        /**
         * Codes 1 to 5 and 7 give attribute icons, and 8 and 9 give the spell and trap type icons.
         * Code 6 and any other code return -1. Example: attributeDrawable(7) gives attr_water,
         * while attributeDrawable(6) gives -1.
         */
        public static int attributeDrawable(int attr) {
            switch (attr) {
                case 1 : return R.drawable.attr_dark;
                case 2 : return R.drawable.attr_earth;
                case 3 : return R.drawable.attr_fire;
                case 4 : return R.drawable.attr_light;
                case 7 : return R.drawable.attr_water;
                case 5 : return R.drawable.attr_wind;
                case 8 : return R.drawable.type_spell;
                case 9 : return R.drawable.type_trap;

            }

            return -1;

        }

        /**
         * Covers the three codes that banStatusDrawable handles, plus "U" and "IL". Any other
         * code, such as "X", falls through to "Not Yet Released" instead of failing. A null status
         * throws NullPointerException.
         */
        public static String banStatusText(String status) {
            switch (status) {
                case "F": return "Forbidden";
                case "L" : return "Limited";
                case "S" : return "Semi-Limited";
                case "U" : return "Unlimited";
                case "IL": return "illegal";
            }
            return "Not Yet Released";
        }

        /**
         * Returns 14 columns: the full projection without justOCG, justTCG, monsterType_id,
         * tcgStatus, ocgStatus and pendulemEffect. Unlike the summary projection, it keeps
         * passcode and cardText. A cursor from a query using this projection lists its columns in
         * this order, so reads by column index depend on it.
         */
        public static String[] getListProjection() {
            return new String[]{
                    "_id",
                    "name",
                    "cardType_id",
                    "passcode",
                    "cardText",
                    "atk",
                    "def",
                    "attribute_id",
                    "property_id",
                    "level",
                    "rank",
                    "pendulemScale",
                    "link",
                    "linkArrow"
            };
        }

        /**
         * Groups type codes by card frame, with several codes sharing one drawable through case
         * fall-through. For example, 9, 17 and 19 all give the synchro frame, and both 10 and 34
         * give the pendulum normal frame. Each code from 1 to 35 is listed; any code outside that
         * range returns -1.
         */
        public static int cardTypeDrawable(int cardType) {
            switch (cardType) {
                case 4:
                case 11:
                case 14:
                case 15:
                case 16:
                case 18:
                case 22:
                case 23:
                case 28:
                    return R.drawable.card_effect;
                case 5:
                case 13:
                case 31:
                    return R.drawable.card_fusion;
                case 6:
                case 12:
                case 29:
                    return R.drawable.card_ritual;
                case 1:
                    return R.drawable.card_spell;
                case 9:
                case 17:
                case 19:
                    return R.drawable.card_sycnhro;
                case 2:
                    return R.drawable.card_trap;
                case 7:
                case 20:
                    return R.drawable.card_xyz;
                case 3:
                case 8:
                    return R.drawable.card_normal;
                case 10:
                    return R.drawable.card_pendulum_normal;
                case 21:
                case 24:
                case 26:
                case 35:
                    return R.drawable.card_pendulum_effect;
                case 25:
                    return R.drawable.card_pendulum_xyz;
                case 27:
                    return R.drawable.card_pendulum_synchro;
                case 30:
                    return R.drawable.card_pendulum_fusion;
                case 32:
                case 33:
                    return R.drawable.card_link;
                case 34:
                    return R.drawable.card_pendulum_normal;

            }
            return -1;
        }

        /**
         * Covers fewer codes than cardTypeDrawable but never returns -1. Any unlisted code, for
         * example 21 or 32, falls back to cardjp_effect, the same drawable that codes 4 and 11
         * get.
         */
        public static int cardJpDrawable(int cardType) {
            switch (cardType) {
                case 2:
                    return R.drawable.cardjp_trap;
                case 1:
                    return R.drawable.cardjp_spell;
                case 4:
                    return R.drawable.cardjp_effect;
                case 3:
                case 8:
                    return R.drawable.cardjp_normal;
                case 11:
                    return R.drawable.cardjp_effect;
                case 6:
                case 12:
                    return R.drawable.cardjp_ritual;
                case 5:
                case 13:
                    return R.drawable.cardjp_fusion;
                case 9:
                case 19:
                    return R.drawable.cardjp_synchro;
                case 7:
                case 20:
                    return R.drawable.cardjp_xyz;
                case 29:
                    return R.drawable.cardjp_ritual;
                case 31:
                    return R.drawable.cardjp_fusion;
                case 17:
                    return R.drawable.cardjp_synchro;
            }
            return R.drawable.cardjp_effect;
        }


        /**
         * True only for 7, 20 and 25, the codes that cardTypeName labels with Xyz. Code 25 is also
         * the one that cardTypeDrawable maps to the pendulum Xyz frame.
         */
        public static boolean isXyz(int cardType) {
            return (cardType == 7
            || cardType == 20
            || cardType == 25);
        }


        /**
         * Covers codes 1 to 24 except 18. Unlisted codes return an empty string, so a caller that
         * displays the name shows blank text instead of an error.
         */
        public static String monsterTypeName(int type) {
            switch (type) {
                case 14: return "Aqua";
                case 15: return "Beast";
                case 16: return "Beast-Warrior";
                case 24: return "Cyberse";
                case 17: return "Dinosaur";
                case 19: return "Dragon";
                case 20: return "Fairy";
                case 21: return "Fiend";
                case 23: return "Fish";
                case 22: return "Insect";
                case 1: return "Machine";
                case 2: return "Plant";
                case 3: return "Psychic";
                case 4: return "Pyro";
                case 5: return "Reptile";
                case 6: return "Rock";
                case 7: return "Sea-Serpent";
                case 8: return "Spellcaster";
                case 9: return "Thunder";
                case 10: return "Warrior";
                case 11: return "Winged Beast";
                case 12: return "Wyrm";
                case 13: return "Zombie";
            }
            return "";
        }
        /**
         * Each code from 1 to 35 has a label, with combined types joined by " / ". Any other code
         * returns an empty string. Example: 25 gives "Xyz / Pendulum / Effect", and isXyz(25) is
         * true.
         */
        public static String cardTypeName(int type) {
            switch (type) {
                case 4: return "Effect";
                case 5: return "Fusion";
                case 3: return "Normal";
                case 6: return "Ritual";
                case 1: return "Spell";
                case 9: return "Synchro";
                case 11: return "Toon / Effect";
                case 2: return "Trap";
                case 8: return "Tuner";
                case 7: return "Xyz";
                case 10: return "Pendulum";
                case 21: return "Pendulum / Effect";
                case 35: return "Pendulum / Spirit / Effect";
                case 26: return "Pendulum / Flip / Effect";
                case 14: return "Spirit / Effect";
                case 15: return "Union / Effect";
                case 22: return "Flip / Effect";
                case 25: return "Xyz / Pendulum / Effect";
                case 27: return "Synchro / Pendulum / Effect";
                case 34: return "Pendulum / Tuner / Normal";
                case 24: return "Pendulum / Tuner / Effect";
                case 20: return "Xyz / Effect";
                case 23: return "Flip / Tuner / Effect";
                case 12: return "Ritual / Effect";
                case 13: return "Fusion / Effect";
                case 28: return "Union / Tuner / Effect";
                case 30: return "Fusion / Pendulum / Effect";
                case 31: return "Fusion / Tuner";
                case 29: return "Ritual / Spirit / Effect";
                case 18: return "Tuner / Effect";
                case 16: return "Gemini / Effect";
                case 19: return "Synchro / TUNER / Effect";
                case 17: return "Synchro / Effect";
                case 32: return "Link";
                case 33: return "Link / Effect";
            }

            return "";
        }

    }

    public static abstract class CardBoosterContract {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "card_booster");
        /**
         * Each code from 1 to 30 has a label. Code 18 returns the text "Unknown Rarity", which
         * differs from the "-" returned for codes outside 1 to 30, so the two cases can be told
         * apart on screen.
         */
        public static String rarityName(int r) {
            switch (r) {
                case 1:
                    return "Common";
                case 5:
                    return "Duel Terminal Normal Parallel Rare";
                case 15:
                    return "Duel Terminal Rare Parallel Rare";
                case 16:
                    return "Duel Terminal Super Parallel Rare";
                case 17:
                    return "Duel Terminal Ultra Parallel Rare";
                case 30:
                    return "Duel Terminal Normal Rare Parallel Rare";
                case 23:
                    return "Ghost/Gold Rare";
                case 19:
                    return "Ghost Rare";
                case 12:
                    return "Gold Rare";
                case 10:
                    return "Gold Secret Rare";
                case 29:
                    return "Extra Secret Rare";
                case 7:
                    return "Mosaic Rare";
                case 20:
                    return "Normal Parallel Rare";
                case 21:
                    return "Platinum Rare";
                case 24:
                    return "Platinum Secret Rare";
                case 14:
                    return "Prismatic Secret Rare";
                case 6:
                    return "Rare";
                case 28:
                    return "Secret";
                case 11:
                    return "Secret Rare";
                case 4:
                    return "Shatterfoil Rare";
                case 3:
                    return "Short Print";
                case 26:
                    return "Super Parallel Rare";
                case 2:
                    return "Super Rare";
                case 25:
                    return "Super Short Print";
                case 9:
                    return "Ultimate Rare";
                case 18:
                    return "Unknown Rarity";
                case 22:
                    return "Ultra Parallel Rare";
                case 8:
                    return "Ultra Rare";
                case 27:
                    return "Ultra Secret Rare";
                case 13:
                    return "Starfoil Rare";
            }

            return "-";
        }
    }
}
