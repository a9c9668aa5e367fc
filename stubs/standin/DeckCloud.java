// Stands in for the maker's deck/account/update/image servers, yugiohprices.com and eBay's Finding API: accounts and shared decks, in memory.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DeckCloud {
    private final List<User> users = new ArrayList<>();
    private final List<Deck> decks = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private long nextDeckId = 1;
    private long nextCommentId = 1;

    synchronized JSONObject account(String page, Map<String, String> p) throws JSONException {
        if (page.equals("verify_user.php")) {
            for (User u : users) {
                if ((u.name.equals(p.get("uid")) || u.email.equals(p.get("uid"))) && u.password.equals(p.get("password"))) return userReply(u);
            }
            return fail("invalid user or password");
        }
        if (page.equals("register_user.php")) {
            String name = p.get("username"), email = p.get("email"), password = p.get("password");
            if (isEmpty(name) || isEmpty(email) || isEmpty(password)) return fail("empty field");
            for (User u : users) {
                if (u.name.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(email)) return fail("user already exists");
            }
            User user = new User(users.size() + 1, name, email, password);
            users.add(user);
            return userReply(user);
        }
        return null;
    }

    synchronized JSONObject decks(String page, Map<String, String> p) throws JSONException {
        switch (page) {
            case "deckPage.php":
            case "userSharedDecks.php":
            case "userRattedDecks.php":
                return deckList(page, p);
            case "deckDetail.php":
                return deckDetail(deck(p.get("deckId")));
            case "insert_deck.php":
                return insertDeck(user(p.get("userid")), p);
            case "deleteDeck.php":
                Deck removed = deck(p.get("deckId"));
                if (removed == null) return fail("deck not found");
                decks.remove(removed);
                for (Comment c : new ArrayList<>(comments)) {
                    if (c.deck == removed) comments.remove(c);
                }
                return success();
        }
        User user = user(p.get("userId"));
        Deck deck = deck(p.get("deckId"));
        switch (page) {
            case "rate_deck.php":
                if (user == null) return fail("invalid user");
                if (deck == null) return fail("deck not found");
                if ("true".equals(p.get("rate"))) deck.raters.add(user.id);
                else deck.raters.remove(user.id);
                return success().put("score", deck.raters.size());
            case "redflag_deck.php":
                if (user == null) return fail("invalid user");
                if (deck == null) return fail("deck not found");
                deck.flaggers.add(user.id);
                return success();
            case "addComment.php":
                if (user == null) return fail("invalid user");
                if (deck == null) return fail("deck not found");
                if (isEmpty(p.get("text"))) return fail("empty field");
                Comment comment = new Comment(nextCommentId++, deck, user, p.get("text"));
                comments.add(comment);
                return success().put("comment_id", comment.id);
            case "deleteComment.php":
                for (Comment c : comments) {
                    if (String.valueOf(c.id).equals(p.get("commentId"))) {
                        comments.remove(c);
                        return success();
                    }
                }
                return fail("comment not found");
        }
        return null;
    }

    // all decks, the user's own decks or the decks the user rated; newest first or by score, filtered by a tag, one page
    private JSONObject deckList(String page, Map<String, String> p) throws JSONException {
        String userId = p.get("userId");
        String tag = p.get("tag");
        List<Deck> list = new ArrayList<>();
        for (Deck d : decks) {
            boolean wanted = page.equals("userSharedDecks.php") ? String.valueOf(d.owner.id).equals(userId)
                    : !page.equals("userRattedDecks.php") || d.raters.contains(parseId(userId));
            boolean tagged = tag == null;
            for (String t : d.tags) tagged |= t.equalsIgnoreCase(tag);
            if (wanted && tagged) list.add(d);
        }
        Comparator<Deck> newest = Comparator.comparingLong((Deck d) -> -d.time).thenComparingLong(d -> -d.id);
        Collections.sort(list, "score".equals(p.get("sort")) ? Comparator.comparingInt((Deck d) -> -d.raters.size()).thenComparing(newest) : newest);
        int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
        int pageNumber = Integer.parseInt(p.getOrDefault("page", "1"));
        JSONArray data = new JSONArray();
        for (int i = (pageNumber - 1) * limit; i < Math.min(pageNumber * limit, list.size()); i++) {
            Deck d = list.get(i);
            data.put(new JSONObject().put("deck_id", d.id).put("deckName", d.name).put("userId", d.owner.id)
                    .put("score", d.raters.size()).put("redflag", d.flaggers.size()).put("image", d.image)
                    .put("timestamp", StandInServer.time(d.time)).put("username", d.owner.name)
                    .put("isRatted", d.raters.contains(parseId(userId))).put("isFlagged", d.flaggers.contains(parseId(userId)))
                    .put("tags", new JSONArray(d.tags)));
        }
        return success().put("data", data);
    }

    private JSONObject deckDetail(Deck deck) throws JSONException {
        if (deck == null) return fail("deck not found");
        JSONArray cards = new JSONArray();
        for (int[] card : deck.cards) {
            cards.put(new JSONObject().put("card_id", String.valueOf(card[0])).put("inPart", String.valueOf(card[1])));
        }
        JSONArray deckComments = new JSONArray();
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment c = comments.get(i);
            if (c.deck == deck) {
                deckComments.put(new JSONObject().put("comment_id", c.id).put("user_id", c.user.id).put("text", c.text)
                        .put("timestamp", StandInServer.time(c.time)).put("username", c.user.name));
            }
        }
        return success().put("cards", cards).put("comments", deckComments);
    }

    private JSONObject insertDeck(User user, Map<String, String> p) throws JSONException {
        if (user == null) return fail("invalid user");
        for (Deck d : decks) {
            if (d.owner == user && d.name.equals(p.get("deckname"))) return fail("deck already exist");
        }
        Deck deck = new Deck(nextDeckId++, user, p.get("deckname"), Integer.parseInt(p.get("image")));
        JSONArray cards = new JSONArray(p.get("cards"));
        for (int i = 0; i < cards.length(); i++) {
            deck.cards.add(new int[]{cards.getJSONObject(i).getInt("id"), cards.getJSONObject(i).getInt("inPart")});
        }
        JSONArray tags = new JSONArray(p.get("tags"));
        for (int i = 0; i < tags.length(); i++) deck.tags.add(tags.getString(i));
        decks.add(deck);
        return success().put("deck_id", deck.id);
    }

    private User user(String id) {
        for (User u : users) {
            if (String.valueOf(u.id).equals(id)) return u;
        }
        return null;
    }

    private Deck deck(String id) {
        for (Deck d : decks) {
            if (String.valueOf(d.id).equals(id)) return d;
        }
        return null;
    }

    private static long parseId(String id) {
        return id == null ? 0 : Long.parseLong(id);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("state", "success");
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("state", "fail").put("error_msg", message);
    }

    private static JSONObject userReply(User u) throws JSONException {
        return success().put("data", new JSONObject().put("userID", String.valueOf(u.id)).put("email", u.email).put("username", u.name));
    }

    private static class User {
        final long id;
        final String name, email, password;

        User(long id, String name, String email, String password) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
        }
    }

    private static class Deck {
        final long id, time = System.currentTimeMillis();
        final User owner;
        final String name;
        final int image;
        final List<int[]> cards = new ArrayList<>();
        final List<String> tags = new ArrayList<>();
        final Set<Long> raters = new HashSet<>();
        final Set<Long> flaggers = new HashSet<>();

        Deck(long id, User owner, String name, int image) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.image = image;
        }
    }

    private static class Comment {
        final long id, time = System.currentTimeMillis();
        final Deck deck;
        final User user;
        final String text;

        Comment(long id, Deck deck, User user, String text) {
            this.id = id;
            this.deck = deck;
            this.user = user;
            this.text = text;
        }
    }
}
