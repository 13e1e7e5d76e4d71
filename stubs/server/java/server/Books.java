/* Part of the replacement server (StubServer): books, their units and what a user owns. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Books {
    private Books() { }

    static void register() {
        StubServer.handlers.put(65, Books::bookInfo);
        StubServer.handlers.put(39, Books::units);
        StubServer.handlers.put(3, Books::categories);
        StubServer.handlers.put(16, Books::series);
        StubServer.handlers.put(2, Books::advert);
    }

    /** Funcid 3: rows [category, series], one per series, grouped by category in the data's order. */
    static JsonElement categories(StubServer.Request request) {
        java.util.Map<String, java.util.Set<String>> grouped = new java.util.LinkedHashMap<>();
        for (JsonElement book : StubServer.data.getAsJsonArray("books")) {
            grouped.computeIfAbsent(book.getAsJsonObject().get("category").getAsString(),
                    k -> new java.util.LinkedHashSet<>()).add(book.getAsJsonObject().get("series").getAsString());
        }
        JsonArray rows = new JsonArray();
        grouped.forEach((category, series) -> series.forEach(name -> rows.add(StubServer.array(category, name))));
        return rows;
    }

    /**
     * Funcid 16: the books of the series named bookname, rows [title, bookId, grade, semester,
     * coverFileName, coverUrl, displayName].
     */
    static JsonElement series(StubServer.Request request) {
        JsonArray rows = new JsonArray();
        for (JsonElement element : StubServer.data.getAsJsonArray("books")) {
            JsonObject book = element.getAsJsonObject();
            if (book.get("series").getAsString().equals(request.get("bookname"))) {
                String cover = book.get("cover").getAsString();
                rows.add(StubServer.array(book.get("name").getAsString(), book.get("id").getAsInt(),
                        book.get("grade").getAsString(), book.get("semester").getAsString(), cover,
                        StubServer.fileUrl(cover), book.get("grade").getAsString() + book.get("semester").getAsString()));
            }
        }
        return rows;
    }

    /** Funcid 2: the advert behind banner type (100 + n): [target, kind] (0 a web page, 1 an app). */
    static JsonElement advert(StubServer.Request request) throws StubServer.Refusal {
        for (JsonElement element : StubServer.data.getAsJsonArray("adverts")) {
            JsonObject advert = element.getAsJsonObject();
            if (advert.get("type").getAsInt() == request.getInt("type")) {
                return StubServer.array(advert.get("target").getAsString(), advert.get("kind").getAsInt());
            }
        }
        throw new StubServer.Refusal(404, "没有这个广告");
    }

    /**
     * What the user may do with a unit: 100 for a book the user owns (all units), 1 for a free
     * unit, 0 for a locked one.
     */
    static int userType(JsonObject user, int bookId, JsonObject unit) {
        if (StubServer.owns(user, bookId)) {
            return 100;
        }
        return unit.get("free").getAsBoolean() ? 1 : 0;
    }

    /**
     * Funcid 39: the units of a book, rows [unitId, enTitle, enSubTitle, cnTitle, userType,
     * imageName, imageUrl, pageStart, pageEnd, freeCount].
     */
    static JsonElement units(StubServer.Request request) {
        int bookId = request.getInt("bookid");
        JsonArray rows = new JsonArray();
        JsonArray units = StubServer.units(bookId);
        for (int i = 0; i < units.size(); i++) {
            JsonObject unit = units.get(i).getAsJsonObject();
            String image = unit.get("image").getAsString();
            rows.add(StubServer.array(unit.get("id").getAsInt(), unit.get("en").getAsString(),
                    unit.get("en2").getAsString(), unit.get("cn").getAsString(),
                    userType(request.user(), bookId, unit), image, StubServer.fileUrl(image),
                    unit.get("pageStart").getAsInt(), unit.get("pageEnd").getAsInt(),
                    unit.get("freeCount").getAsInt()));
        }
        return rows;
    }

    /** Funcid 65: [bookId, name, grade, semester, owned (1) or not (0)]; empty for no such book. */
    static JsonElement bookInfo(StubServer.Request request) {
        JsonObject book = StubServer.book(request.getInt("bookid"));
        if (book == null) {
            return StubServer.array();
        }
        return StubServer.array(book.get("id").getAsInt(), book.get("name").getAsString(),
                book.get("grade").getAsString(), book.get("semester").getAsString(),
                StubServer.owns(request.user(), book.get("id").getAsInt()) ? 1 : 0);
    }
}
