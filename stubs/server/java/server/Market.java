/* Part of the replacement server (StubServer): the app market and its download link. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Market {
    private Market() { }

    static void register() {
        StubServer.handlers.put(34, Market::apps);
    }

    /**
     * Funcid 34: rows [package, title, version, size, fileName, downloadUrl, "a.png##b.png",
     * "url1##url2"], the screenshots' names and their URLs paired by index.
     */
    static JsonElement apps(StubServer.Request request) throws StubServer.Refusal {
        JsonArray rows = new JsonArray();
        for (JsonElement element : StubServer.data.getAsJsonArray("apps")) {
            JsonObject app = element.getAsJsonObject();
            String file = app.get("file").getAsString();
            StringBuilder names = new StringBuilder();
            StringBuilder urls = new StringBuilder();
            for (JsonElement shot : app.getAsJsonArray("screenshots")) {
                names.append(names.length() == 0 ? "" : "##").append(shot.getAsString());
                urls.append(urls.length() == 0 ? "" : "##").append(StubServer.fileUrl(shot.getAsString()));
            }
            rows.add(StubServer.array(app.get("package").getAsString(), app.get("title").getAsString(),
                    app.get("version").getAsString(), StubServer.readFile(file).length, file,
                    StubServer.fileUrl(file), names.toString(), urls.toString()));
        }
        return rows;
    }
}
