/*
 * Helpers used around an HttpTask request. They draw random strings from a 62-character alphabet
 * with a shared SecureRandom, sign the sorted parameters, and read a reply body after undoing gzip
 * or deflate. The SecureRandom is the only state the methods share.
 */
package app.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Request signing and reply decoding for HttpTask. The signature is the MD5 hex of the
 * parameters sorted by name and joined as k=v&amp;k=v, without "signal" itself.
 */
public class NetUtils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * signType 1 returns the whole query string "?k=v&amp;...&amp;signal=..." (values URL-encoded),
     * signType 0 only the signature.
     */
    public static String buildSignature(Map<String, String> params, int signType) throws NoSuchAlgorithmException {
        // The TreeMap orders keys by String.compareTo, so uppercase names sort before lowercase
        // ones. Copying leaves the caller's map unchanged when signal is removed. A null key
        // throws NullPointerException.
        TreeMap<String, String> sorted = new TreeMap<>(params);
        sorted.remove("signal");
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder("?");
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            // Null values are signed and sent as empty, so {b=null, a=1} is signed as "a=1&b=" and
            // the query becomes "?a=1&b=&signal=...".
            String value = entry.getValue() == null ? "" : entry.getValue();
            // The signed text holds raw values while the query holds URL-encoded ones: the value
            // "a b" gives "k=a b" in the signed text and "k=a+b&" in the query. The query's
            // trailing '&' lets signal be appended directly.
            plain.append(plain.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(value);
            query.append(entry.getKey()).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&');
        }
        String sign = UpdateDialog.md5(plain.toString().getBytes(StandardCharsets.UTF_8));
        return signType == 0 ? sign : query.append("signal=").append(sign).toString();
    }

    public static String readText(InputStream in, String encoding) throws IOException {
        InputStream decoded = wrapDecoding(in, encoding);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] cache = new byte[1024];
        int read;
        while ((read = decoded.read(cache)) != -1) {
            bos.write(cache, 0, read);
        }
        // Closing the decoding wrapper also closes the underlying stream.
        decoded.close();
        // The body is always decoded as UTF-8, whatever charset the server declared.
        return bos.toString(StandardCharsets.UTF_8.name());
    }

    /** gzip and deflate are unwrapped; any other or no encoding is read as it is. */
    public static InputStream wrapDecoding(InputStream in, String encoding) throws IOException {
        if ("gzip".equalsIgnoreCase(encoding)) {
            return new GZIPInputStream(in);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            return new InflaterInputStream(in);
        }
        return in;
    }
}
