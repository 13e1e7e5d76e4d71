/* Part of the replacement server (StubServer): the start-up data and the resource package. */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Startup {
    private Startup() { }

    static void register() {
        StubServer.handlers.put(1, Startup::startup);
        StubServer.handlers.put(35, Startup::resourcePackage);
    }

    /**
     * Funcid 1: [userId, score, pageCount, settings, owned book ids, resourceVersion, dataVersion],
     * then [versionName, fileName, notes, mode] where an update is offered to the user.
     * An unknown user id (0 for a new install) makes a new user; each start counts one open.
     */
    static JsonElement startup(StubServer.Request request) {
        JsonObject user = request.user();
        if (user == null) {
            int id = 1000;
            for (int known : StubServer.users.keySet()) {
                id = Math.max(id, known + 1);
            }
            user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("score", 0);
            user.addProperty("pageCount", 0);
            user.add("books", new JsonArray());
            StubServer.users.put(id, user);
        }
        user.addProperty("pageCount", user.get("pageCount").getAsInt() + 1);
        JsonObject settings = StubServer.data.getAsJsonObject("settings").deepCopy();
        if (user.has("settings")) {
            for (String key : user.getAsJsonObject("settings").keySet()) {
                settings.add(key, user.getAsJsonObject("settings").get(key));
            }
        }
        JsonArray reply = new JsonArray();
        reply.add(user.get("id"));
        reply.add(user.get("score"));
        reply.add(user.get("pageCount"));
        reply.add(settings);
        reply.add(user.getAsJsonArray("books"));
        reply.add(StubServer.data.get("resourceVersion"));
        reply.add(StubServer.data.get("dataVersion"));
        // an update is offered to the users it is rolled out to, with their mode (2: forced)
        JsonObject update = StubServer.data.getAsJsonObject("update");
        JsonElement mode = update.getAsJsonObject("rollout").get(user.get("id").getAsString());
        if (mode != null && !update.get("versionName").getAsString().equals(request.get("appversion"))) {
            reply.add(update.get("versionName"));
            reply.add(update.get("fileName"));
            reply.add(update.get("notes"));
            reply.add(mode);
        }
        return reply;
    }

    /** Funcid 35: [resourceVersion, fileName], followed by the zip of files/resource/. */
    static JsonElement resourcePackage(StubServer.Request request) throws StubServer.Refusal {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip);
             DirectoryStream<Path> files = Files.newDirectoryStream(StubServer.home.resolve("files/resource"))) {
            for (Path file : files) {
                out.putNextEntry(new ZipEntry(file.getFileName().toString()));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new StubServer.Refusal(500, e.toString());
        }
        request.replyFile = zip.toByteArray();
        return StubServer.array(StubServer.data.get("resourceVersion").getAsInt(), "resource.zip");
    }
}
