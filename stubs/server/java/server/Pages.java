/*
 * Part of the replacement server (StubServer): a unit's page photos (71), page recognition (72),
 * a page's reading boxes (74) and pronunciation scoring (21). Recognition and scoring are plain
 * stand-ins computed from the upload: the page is the stored page image closest to the photo; the
 * score follows from the recording's length and loudness against the reference text.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Pages {
    /** Page numbers each user has photographed, per "user:unit", from data "userPages" and uploads. */
    static final Map<String, List<Integer>> userPages = new LinkedHashMap<>();
    static final String SPEECH_KEY = "stand-in-key";
    static final String SPEECH_REGION = "local";

    private Pages() { }

    static void register() {
        userPages.clear();
        JsonObject seeded = StubServer.data.getAsJsonObject("userPages");
        for (String user : seeded.keySet()) {
            for (String unit : seeded.getAsJsonObject(user).keySet()) {
                List<Integer> pages = new ArrayList<>();
                seeded.getAsJsonObject(user).getAsJsonArray(unit).forEach(p -> pages.add(p.getAsInt()));
                userPages.put(user + ":" + unit, pages);
            }
        }
        StubServer.handlers.put(71, Pages::photos);
        StubServer.handlers.put(72, Pages::recognise);
        StubServer.handlers.put(74, Pages::readingPage);
        StubServer.handlers.put(21, Pages::score);
    }

    static JsonArray pagesOf(int unitId) {
        JsonArray pages = StubServer.data.getAsJsonObject("pages").getAsJsonArray(String.valueOf(unitId));
        return pages == null ? new JsonArray() : pages;
    }

    static JsonObject unit(int bookId, int unitId) {
        JsonArray units = StubServer.units(bookId);
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).getAsJsonObject().get("id").getAsInt() == unitId) {
                return units.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject page(int unitId, int pageNo) {
        for (JsonElement page : pagesOf(unitId)) {
            if (page.getAsJsonObject().get("page").getAsInt() == pageNo) {
                return page.getAsJsonObject();
            }
        }
        return null;
    }

    /** A photo row [otherPage, pageNo, cropFileName, previewUrl, fileName, imageUrl]. */
    static JsonArray row(JsonObject page) {
        String image = page.get("image").getAsString();
        return StubServer.array(0, page.get("page").getAsInt(), image.replace(".png", "_c.png"),
                StubServer.fileUrl(image), image, StubServer.fileUrl(image));
    }

    /**
     * Funcid 71, /Imgocr/getuserphoto: [totalPages, the user's page photos of the unit];
     * totalPages is the number of stored pages when they cover the unit's pages, else -1.
     * /Imgocr/getallpage: every stored page of the unit, which become the user's photos.
     */
    static JsonElement photos(StubServer.Request request) throws StubServer.Refusal {
        int unitId = request.getInt("unitid");
        JsonObject unit = unit(request.getInt("bookid"), unitId);
        if (unit == null) {
            throw new StubServer.Refusal(404, "没有这个单元。");
        }
        JsonArray stored = pagesOf(unitId);
        String key = request.getInt("userid") + ":" + unitId;
        JsonArray rows = new JsonArray();
        if (request.path.endsWith("getallpage")) {
            List<Integer> mine = userPages.computeIfAbsent(key, k -> new ArrayList<>());
            for (JsonElement page : stored) {
                rows.add(row(page.getAsJsonObject()));
                if (!mine.contains(page.getAsJsonObject().get("page").getAsInt())) {
                    mine.add(page.getAsJsonObject().get("page").getAsInt());
                }
            }
        } else {
            for (int pageNo : userPages.getOrDefault(key, new ArrayList<>())) {
                rows.add(row(page(unitId, pageNo)));
            }
        }
        int pageCount = unit.get("pageEnd").getAsInt() - unit.get("pageStart").getAsInt() + 1;
        return StubServer.array(stored.size() >= pageCount ? stored.size() : -1, rows);
    }

    /** Mean colour difference of two images over a 12 x 16 grid, 0 (same) to 255. */
    static double distance(BufferedImage a, BufferedImage b) {
        double sum = 0;
        for (int gy = 0; gy < 16; gy++) {
            for (int gx = 0; gx < 12; gx++) {
                int p = a.getRGB(gx * a.getWidth() / 12 + a.getWidth() / 24, gy * a.getHeight() / 16 + a.getHeight() / 32);
                int q = b.getRGB(gx * b.getWidth() / 12 + b.getWidth() / 24, gy * b.getHeight() / 16 + b.getHeight() / 32);
                for (int shift = 0; shift <= 16; shift += 8) {
                    sum += Math.abs((p >> shift & 0xff) - (q >> shift & 0xff));
                }
            }
        }
        return sum / (12 * 16 * 3);
    }

    /**
     * Funcid 72, /Imgocr/ocrtext: the stored page of the book closest to the photo. Reply
     * [otherPage, pageNo, fileName, tasks]: pageNo for a page of the unit (its audio to download,
     * type 0, and its narrator lines to synthesise, type 1), otherPage for one of another unit,
     * both 0 when no page is close.
     */
    static JsonElement recognise(StubServer.Request request) throws StubServer.Refusal {
        BufferedImage photo;
        try {
            photo = request.file == null ? null : ImageIO.read(new ByteArrayInputStream(request.file));
        } catch (IOException e) {
            photo = null;
        }
        if (photo == null) {
            throw new StubServer.Refusal(400, "图片无法识别。");
        }
        JsonObject best = null;
        int bestUnit = 0;
        double bestDistance = 40;
        JsonArray units = StubServer.units(request.getInt("bookid"));
        for (int i = 0; i < units.size(); i++) {
            int unitId = units.get(i).getAsJsonObject().get("id").getAsInt();
            for (JsonElement page : pagesOf(unitId)) {
                BufferedImage image;
                try {
                    image = ImageIO.read(new ByteArrayInputStream(StubServer.readFile(page.getAsJsonObject().get("image").getAsString())));
                } catch (IOException e) {
                    continue;
                }
                double d = distance(photo, image);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = page.getAsJsonObject();
                    bestUnit = unitId;
                }
            }
        }
        JsonArray tasks = new JsonArray();
        if (best == null) {
            return StubServer.array(0, 0, request.fileName, tasks);
        }
        int pageNo = best.get("page").getAsInt();
        if (bestUnit != request.getInt("unitid")) {
            return StubServer.array(pageNo, 0, request.fileName, tasks);
        }
        List<Integer> mine = userPages.computeIfAbsent(request.getInt("userid") + ":" + bestUnit, k -> new ArrayList<>());
        if (!mine.contains(pageNo)) {
            mine.add(pageNo);
        }
        String audio = best.get("audio").getAsString();
        tasks.add(StubServer.array(0, "", audio, StubServer.fileUrl(audio), ""));
        JsonArray entries = best.getAsJsonArray("entries");
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            if (entry.has("narrator")) {
                tasks.add(StubServer.array(1, entry.get("en").getAsString(), narratorFile(best, i), SPEECH_KEY, SPEECH_REGION));
            }
        }
        return StubServer.array(0, pageNo, request.fileName, tasks);
    }

    static String narratorFile(JsonObject page, int index) {
        return page.get("audio").getAsString().replace(".wav", "_n" + index + ".wav");
    }

    /**
     * Funcid 74, /Imgocr/ddpage: [speechKey, speechRegion, entries], entries [left, right, top,
     * bottom, audioFile, audioUrl, text, text, translation, start, end, narrator]; a narrator
     * line has its own synthesised file and no URL.
     */
    static JsonElement readingPage(StubServer.Request request) {
        JsonArray rows = new JsonArray();
        JsonObject page = page(request.getInt("unitid"), request.getInt("pageno"));
        JsonArray entries = page == null ? new JsonArray() : page.getAsJsonArray("entries");
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            JsonArray box = entry.getAsJsonArray("box");
            boolean narrator = entry.has("narrator");
            String audio = narrator ? narratorFile(page, i) : page.get("audio").getAsString();
            rows.add(StubServer.array(box.get(0).getAsInt(), box.get(1).getAsInt(), box.get(2).getAsInt(),
                    box.get(3).getAsInt(), audio, narrator ? "" : StubServer.fileUrl(audio),
                    entry.get("en").getAsString(), entry.get("en").getAsString(), entry.get("cn").getAsString(),
                    narrator ? "0" : entry.get("start").getAsString(), narrator ? "0" : entry.get("end").getAsString(),
                    narrator ? 1 : 0));
        }
        return StubServer.array(SPEECH_KEY, SPEECH_REGION, rows);
    }

    /**
     * Funcid 21, /Ufiles/audioscore: [score, message, 0] from the uploaded 16-bit PCM WAV: its
     * loudness (RMS, full marks from 2000) times how near its length is to 0.5 s per word of the
     * reference text (FileText).
     */
    static JsonElement score(StubServer.Request request) throws StubServer.Refusal {
        byte[] wav = request.file;
        if (wav == null || wav.length < 44 || !new String(wav, 0, 4).equals("RIFF")) {
            throw new StubServer.Refusal(400, "录音格式不对。");
        }
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int sampleRate = buffer.getInt(24);
        int samples = (wav.length - 44) / 2;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            double s = buffer.getShort(44 + 2 * i);
            sum += s * s;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
        double seconds = sampleRate <= 0 ? 0 : (double) samples / sampleRate;
        int words = request.fileText.trim().isEmpty() ? 1 : request.fileText.trim().split("\\s+").length;
        double expected = 0.5 * words;
        double length = seconds <= 0 ? 0 : Math.min(seconds, expected) / Math.max(seconds, expected);
        double score = Math.round(1000 * Math.min(1, rms / 2000) * length) / 10.0;
        String message = score >= 80 ? "读得真棒！" : score >= 60 ? "不错，继续加油！" : "再大声读一遍吧。";
        return StubServer.array(String.valueOf(score), message, 0);
    }
}
