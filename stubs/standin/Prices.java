// Stands in for the maker's deck/account/update/image servers, yugiohprices.com and eBay's Finding API: prices and listings from cards.tsv.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class Prices {
    private final List<Print> prints = new ArrayList<>();
    private final String updatedAt = StandInServer.time(System.currentTimeMillis());

    // one print a line: card id, name, card type, set, print tag, rarity, low, high, average, 21-day shift
    Prices(File table) throws IOException {
        for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) prints.add(new Print(line.split("\t")));
        }
    }

    Set<Integer> cardIds() {
        Set<Integer> ids = new TreeSet<>();
        for (Print print : prints) ids.add(print.cardId);
        return ids;
    }

    JSONObject forPrintTag(String tag) throws JSONException {
        for (Print p : prints) {
            if (p.tag.equalsIgnoreCase(tag)) {
                // yugiohprices.com reports each period's own change, but here shift, shift_3 and
                // shift_7 are the 21-day shift scaled by 1, 3 and 7 days out of 21. A shift of 2.1
                // gives 0.1, 0.3 and 0.7, rounded to four places.
                JSONObject prices = new JSONObject().put("high", p.high).put("low", p.low).put("average", p.average)
                        .put("shift", round(p.shift / 21)).put("shift_3", round(p.shift * 3 / 21)).put("shift_7", round(p.shift * 7 / 21))
                        .put("shift_21", p.shift).put("updated_at", updatedAt);
                JSONObject priceData = new JSONObject().put("status", "success")
                        .put("data", new JSONObject().put("listings", new JSONArray()).put("prices", prices));
                JSONObject print = new JSONObject().put("name", p.name).put("print_tag", p.tag).put("rarity", p.rarity).put("price_data", priceData);
                return new JSONObject().put("status", "success")
                        .put("data", new JSONObject().put("name", p.name).put("card_type", p.type).put("price_data", print));
            }
        }
        return new JSONObject().put("status", "fail").put("message", "No cards matching this print tag were found.");
    }

    JSONObject risingAndFalling() throws JSONException {
        List<Print> rising = new ArrayList<>();
        List<Print> falling = new ArrayList<>();
        for (Print p : prints) {
            if (p.shift > 0) rising.add(p);
            if (p.shift < 0) falling.add(p);
        }
        Collections.sort(rising, Comparator.comparingDouble((Print p) -> -p.shift));
        Collections.sort(falling, Comparator.comparingDouble((Print p) -> p.shift));
        return new JSONObject().put("status", "success")
                .put("data", new JSONObject().put("rising", entries(rising, 10)).put("falling", entries(falling, 10)));
    }

    JSONObject top100() throws JSONException {
        List<Print> byPrice = new ArrayList<>(prints);
        Collections.sort(byPrice, Comparator.comparingDouble((Print p) -> -p.average));
        return new JSONObject().put("status", "success").put("data", entries(byPrice, 100));
    }

    private static JSONArray entries(List<Print> list, int limit) throws JSONException {
        JSONArray entries = new JSONArray();
        for (Print p : list.subList(0, Math.min(limit, list.size()))) {
            entries.put(new JSONObject().put("name", p.name).put("price", p.average).put("price_shift", p.shift)
                    .put("card_number", p.tag).put("card_set", p.set).put("rarity", p.rarity));
        }
        return entries;
    }

    // two listings per print (1st Edition and Unlimited) whose titles hold every word of the keywords
    JSONObject findItems(Map<String, String> query) throws JSONException {
        // Only keywords, sortOrder PricePlusShippingLowest and paginationInput.entriesPerPage are
        // read. eBay's Finding API also applies itemFilter, categoryId and
        // paginationInput.pageNumber, which are ignored here, so every call returns the first
        // page.
        String[] words = query.get("keywords").replace("\"", "").toLowerCase(Locale.US).trim().split("\\s+");
        List<Listing> hits = new ArrayList<>();
        for (int i = 0; i < prints.size(); i++) {
            Print p = prints.get(i);
            for (int edition = 0; edition < 2; edition++) {
                Listing listing = new Listing(p, edition, 2 * i + edition);
                boolean matches = true;
                for (String word : words) matches &= listing.title.toLowerCase(Locale.US).contains(word);
                if (matches) hits.add(listing);
            }
        }
        if ("PricePlusShippingLowest".equals(query.get("sortOrder"))) {
            Collections.sort(hits, Comparator.comparingDouble((Listing l) -> l.price));
        }
        int limit = Integer.parseInt(query.getOrDefault("paginationInput.entriesPerPage", "100"));
        JSONArray items = new JSONArray();
        for (Listing l : hits.subList(0, Math.min(limit, hits.size()))) {
            JSONObject price = new JSONObject().put("@currencyId", "USD").put("__value__", String.format(Locale.US, "%.2f", l.price));
            items.put(new JSONObject().put("title", new JSONArray().put(l.title))
                    .put("galleryURL", new JSONArray().put("http://images.example/ygodeck/images/cards/" + l.cardId + ".webp"))
                    .put("viewItemURL", new JSONArray().put("http://www.ebay.com/itm/" + (110000000 + l.number)))
                    .put("sellingStatus", new JSONArray().put(new JSONObject().put("currentPrice", new JSONArray().put(price)))));
        }
        JSONObject result = new JSONObject().put("@count", String.valueOf(items.length()));
        if (items.length() > 0) result.put("item", items);
        JSONObject response = new JSONObject().put("ack", new JSONArray().put("Success")).put("version", new JSONArray().put("1.13.0"))
                .put("timestamp", new JSONArray().put(StandInServer.time(System.currentTimeMillis())))
                .put("searchResult", new JSONArray().put(result));
        return new JSONObject().put("findItemsAdvancedResponse", new JSONArray().put(response));
    }

    private static double round(double value) {
        return Math.round(value * 10000) / 10000.0;
    }

    private static class Print {
        final int cardId;
        final String name, type, set, tag, rarity;
        final double low, high, average, shift;

        Print(String[] f) {
            cardId = Integer.parseInt(f[0]);
            name = f[1];
            type = f[2];
            set = f[3];
            tag = f[4];
            rarity = f[5];
            low = Double.parseDouble(f[6]);
            high = Double.parseDouble(f[7]);
            average = Double.parseDouble(f[8]);
            shift = Double.parseDouble(f[9]);
        }
    }

    private static class Listing {
        final String title;
        final double price;
        final int cardId, number;

        Listing(Print p, int edition, int number) {
            title = p.name + " " + p.tag + " " + p.rarity + " " + p.set + (edition == 0 ? " 1st Edition" : " Unlimited");
            // eBay returns sellers' real listings; these are made up from the table. The 1st
            // Edition price is the mean of average and high, and the Unlimited price the mean of
            // low and average, so low 1, average 2 and high 5 give 3.50 and 1.50.
            price = edition == 0 ? (p.average + p.high) / 2 : (p.low + p.average) / 2;
            cardId = p.cardId;
            this.number = number;
        }
    }
}
