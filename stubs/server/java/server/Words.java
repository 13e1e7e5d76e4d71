/* Part of the replacement server (StubServer): word units, word lists and dictation, from the
   data's "words" (per unit id) and the book's "units". */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Words {
    private Words() { }

    static void register() {
        StubServer.handlers.put(24, Words::wordUnits);
        StubServer.handlers.put(25, Words::wordList);
        StubServer.handlers.put(32, Words::dictationUnits);
        StubServer.handlers.put(33, Words::dictationWords);
    }

    /** The units of the book that have words. */
    static List<JsonObject> units(int bookId) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray units = StubServer.units(bookId);
        for (int i = 0; i < units.size(); i++) {
            JsonObject unit = units.get(i).getAsJsonObject();
            if (words(unit) != null) {
                list.add(unit);
            }
        }
        return list;
    }

    static JsonArray words(JsonObject unit) {
        return StubServer.data.getAsJsonObject("words").getAsJsonArray(unit.get("id").getAsString());
    }

    /** The book's unit with this id, or null. */
    static JsonObject unit(int bookId, int unitId) {
        for (JsonObject unit : units(bookId)) {
            if (unit.get("id").getAsInt() == unitId) {
                return unit;
            }
        }
        return null;
    }

    static String url(String name) {
        return name.isEmpty() ? "" : StubServer.fileUrl(name);
    }

    /**
     * Funcid 24: rows [userType, unitId, en, en2, cn, wordCount, 0 (6..11), imageName, imageUrl].
     */
    static JsonElement wordUnits(StubServer.Request request) {
        int bookId = request.getInt("bookid");
        JsonArray rows = new JsonArray();
        for (JsonObject unit : units(bookId)) {
            String image = unit.get("image").getAsString();
            rows.add(StubServer.array(Books.userType(request.user(), bookId, unit), unit.get("id").getAsInt(),
                    unit.get("en").getAsString(), unit.get("en2").getAsString(), unit.get("cn").getAsString(),
                    words(unit).size(), 0, 0, 0, 0, 0, 0, image, url(image)));
        }
        return rows;
    }

    /**
     * Funcid 25: per word [unitId, en, cn, cn2, prefix, audioName, audioUrl, phonetic, 0, 0, 0,
     * imageName, imageUrl], then a row [unitId, en, cn] per further meaning. A unit the user may
     * not open answers the one row [0].
     */
    static JsonElement wordList(StubServer.Request request) {
        int bookId = request.getInt("bookid");
        JsonObject unit = unit(bookId, request.getInt("unitid"));
        JsonArray rows = new JsonArray();
        if (unit == null || Books.userType(request.user(), bookId, unit) <= 0) {
            rows.add(StubServer.array(0));
            return rows;
        }
        int unitId = unit.get("id").getAsInt();
        for (JsonElement element : words(unit)) {
            JsonObject word = element.getAsJsonObject();
            String audio = word.get("audio").getAsString(), image = word.get("image").getAsString();
            rows.add(StubServer.array(unitId, word.get("en").getAsString(), word.get("cn").getAsString(),
                    word.get("cn2").getAsString(), word.get("prefix").getAsString(), audio, url(audio),
                    word.get("phonetic").getAsString(), 0, 0, 0, image, url(image)));
            JsonArray more = word.getAsJsonArray("more");
            for (int i = 0; more != null && i < more.size(); i++) {
                JsonArray line = more.get(i).getAsJsonArray();
                rows.add(StubServer.array(unitId, line.get(0).getAsString(), line.get(1).getAsString()));
            }
        }
        return rows;
    }

    /** Funcid 32: rows [userType, unitId, "en en2"] of the units with words. */
    static JsonElement dictationUnits(StubServer.Request request) {
        int bookId = request.getInt("bookid");
        JsonArray rows = new JsonArray();
        for (JsonObject unit : units(bookId)) {
            rows.add(StubServer.array(Books.userType(request.user(), bookId, unit), unit.get("id").getAsInt(),
                    unit.get("en").getAsString() + " " + unit.get("en2").getAsString()));
        }
        return rows;
    }

    /**
     * Funcid 33: rows [cn, phonetic, en, cnAudioName, cnAudioUrl, audioName, audioUrl]; refused
     * for a unit the user may not open.
     */
    static JsonElement dictationWords(StubServer.Request request) throws StubServer.Refusal {
        int bookId = request.getInt("bookid");
        JsonObject unit = unit(bookId, request.getInt("unitid"));
        if (unit == null || Books.userType(request.user(), bookId, unit) <= 0) {
            throw new StubServer.Refusal(403, "请先购买本书");
        }
        JsonArray rows = new JsonArray();
        for (JsonElement element : words(unit)) {
            JsonObject word = element.getAsJsonObject();
            String cnAudio = word.get("cnAudio").getAsString(), audio = word.get("audio").getAsString();
            rows.add(StubServer.array(word.get("cn").getAsString(), word.get("phonetic").getAsString(),
                    word.get("en").getAsString(), cnAudio, url(cnAudio), audio, url(audio)));
        }
        return rows;
    }
}
