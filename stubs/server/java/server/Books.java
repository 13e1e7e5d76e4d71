/* Part of the replacement server (StubServer): books, their units and what a user owns. */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Books {
    private Books() { }

    static void register() {
        StubServer.handlers.put(65, Books::bookInfo);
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
