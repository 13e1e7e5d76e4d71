/*
 * Runs one signed HTTP request on an AsyncTask background thread and hands the outcome to a
 * TaskCallback. The constructor adds shared fields to the caller's params map: app id, user id,
 * version, function id and nonce. It signs them and maps the numeric function type to a transport
 * mode, and to whether the signature goes into the URL or into the body. doInBackground switches
 * on that mode to send a plain request, a gzipped JSON body or a multipart upload, and stores
 * everything in the result field rather than returning it. onPostExecute passes that TaskResult to
 * the listener; modes 7 and 10, and mode 9 when a file comes back, read part, so it must be set
 * before execute.
 */
package app.helper;

import android.os.AsyncTask;
import android.util.Log;

import app.strings.StringUtils;
import com.google.gson.Gson;
import com.cysaren.pzdd.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class HttpTask extends AsyncTask<String, Integer, String> {
    /**
     * One upload item for the multipart modes. name and fileName go into the file part's
     * Content-Disposition. content, when non-empty, is sent as an extra FileText field. filePath
     * names the local file whose bytes are streamed, or is used as the prefix of the saved
     * download in modes 9 and 10. content and filePath must not be null, because their length()
     * and equals() are called directly.
     */
    static public class FormPart {
        public String name;
        public String fileName;
        public String content;
        public String filePath;

        public FormPart(String name, String fileName, String content, String filePath) {
            this.name = name;
            this.fileName = fileName;
            this.content = content;
            this.filePath = filePath;
        }

        /**
         * Starts the text with name=" and the name, then closes the name quote and adds
         * ;filename=". StringUtils.appendTwoTexts supplies the file name and its closing quote.
         * The result follows "Content-Disposition: form-data; " in the request body, giving for
         * example name="file";filename="a.jpg".
         */
        public String buildDisposition() {
            StringBuilder builder = StringUtils.newBuilderOf("name=\"");
            builder.append(name);
            builder.append("\";filename=\"");
            return StringUtils.appendTwoTexts(builder, fileName, "\"");
        }
    }

    /**
     * onStart, onFinish and onCancel are called from the AsyncTask hooks on the UI thread.
     * onProgress is called from onProgressUpdate with pos always 0.
     */
    public interface TaskCallback {
        void onStart(String url);
        void onFinish(HttpTask task, TaskResult result);
        void onProgress(String url, int progress, int pos);
        void onCancel(String url);
    }

    /**
     * Transport chosen by the constructor from the function type. A type with no case keeps 0,
     * which makes doInBackground set result to null.
     */
    public int mode;
    public final String url;
    /**
     * Six random characters that are also placed in params, so the signature covers them.
     */
    public final String nonce;
    public final TaskCallback listener;
    /**
     * Assigned only on the body-signature path. The modes that serialize params to JSON (1, 6 and
     * 9) are exactly the ones the constructor pairs with signType 0, so they find it set.
     */
    public Map<String, String> params;
    /**
     * Must be assigned by the caller after construction and before execute for the multipart and
     * file-download modes.
     */
    public FormPart part;
    /**
     * Written on the background thread and read in onPostExecute. It is replaced with a new
     * instance on every run, or set to null for an unknown mode.
     */
    public TaskResult result;

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        listener.onStart(url);
    }

    @Override
    public void onCancelled(String s) {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the listener gets
        // onCancel but no onFinish.
        listener.onCancel(url);
    }

    @Override
    public void onPostExecute(String s) {
        // The String argument is ignored because doInBackground always returns null; the real
        // outcome is the result field, which may be null for mode 0.
        listener.onFinish(this, this.result);
    }

    public HttpTask(String url, int type, Map<String, String> params, TaskCallback listener) {
        super();

        // 0: the signature goes into the request body, otherwise it is appended to the url
        int signType = 1;
        // Maps the function type to a mode. Types 1, 6 and 10 give mode 1; 26, 29, 30, 46 and 69
        // give mode 6; 35 gives mode 9; each of these signs into the body. The remaining listed
        // types give modes 5, 7, 4 or 10 with the signature appended to the URL. For example, type
        // 23 becomes mode 4 with the signature on the URL.
        switch (type) {
            case 1:
            case 6:
            case 10:
                this.mode = 1;
                signType = 0;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 24:
            case 25:
            case 27:
            case 28:
            case 31:
            case 32:
            case 33:
            case 34:
            case 38:
            case 39:
            case 45:
            case 47:
            case 48:
            case 49:
            case 50:
            case 52:
            case 54:
            case 55:
            case 56:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 71:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
                this.mode = 5;
                break;
            case 21:
            case 22:
            case 37:
            case 72:
            case 73:
                this.mode = 7;
                break;
            case 23:
            case 42:
            case 43:
            case 44:
            case 51:
            case 53:
            case 57:
                this.mode = 4;
                break;
            case 26:
            case 29:
            case 30:
            case 46:
            case 69:
                this.mode = 6;
                signType = 0;
                break;
            case 35:
                this.mode = 9;
                signType = 0;
                break;
            case 36:
            case 41:
                this.mode = 10;
                break;
            default:
                break;
        }

        nonce = NetUtils.randomString(6);
        // These puts change the caller's map and overwrite any value the caller had under the same
        // keys. They must come before buildSignature so that the signature covers them.
        params.put("appid", MainApp.appId);
        params.put("userid", String.valueOf(MainApp.appConfig.userId));
        params.put("appversion", MainApp.appVersion);
        params.put("funcid", String.valueOf(type));
        params.put("nonce", nonce);
        // for signature
        String sign = "";
        try {
            // If signing throws, sign stays an empty string and the request still goes out with an
            // empty signature.
            sign = NetUtils.buildSignature(params, signType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (signType != 0) {
            // The signature text is concatenated straight onto the URL, and the map is not kept,
            // so params stays null for these modes.
            url = StringUtils.concatTwo(url, sign);
        } else {
            // The signal entry is added after signing, so it is not itself part of the signed
            // data.
            params.put("signal", sign);
            this.params = params;
        }

        // Assigned only here, after any concatenation above, because the field is final.
        this.url = url;
        this.listener = listener;
    }

    @Override
    public String doInBackground(String... strings) {
        // The varargs arguments are not used; every mode reads url, params or part from the fields
        // set earlier.
        switch (mode) {
            case 1:
                // Mode 1 serializes params, including signal, to JSON and sends it gzip-compressed
                // as the request body. It reads the response as text.
                String postData = new Gson().toJson(params);
                HttpURLConnection connection;
                InputStream in;
                GZIPOutputStream gos;
                // Created before the try so that the catch always has an object in which to store
                // the error.
                result = new TaskResult();

                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    // Declares that the body written below is gzip-compressed; it has to be set
                    // before connect().
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    connection.connect();
                    gos = new GZIPOutputStream(connection.getOutputStream());
                    gos.write(postData.getBytes(StandardCharsets.UTF_8));
                    gos.flush();
                    // Closing the gzip stream writes the gzip trailer. Without it the server would
                    // receive an incomplete compressed body.
                    gos.close();

                    in = connection.getInputStream();
                    // The response's own Content-Encoding header is passed along so that readText
                    // can undo gzip or deflate.
                    result.text = NetUtils.readText(in, connection.getHeaderField("Content-Encoding"));
                    connection.disconnect();
                } catch (Exception e) {
                    // On any failure text stays empty and error holds the exception message.
                    e.printStackTrace();
                    result.error = e.getMessage();
                }
                break;
            case 2:
                // Mode 2 sends no body. It decodes the response through wrapDecoding and keeps it
                // as raw bytes in result.bytes; text stays empty.
                result = new TaskResult();

                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.connect();
                    in = NetUtils.wrapDecoding(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] cache = new byte[1024];
                    int read;
                    // Copies the whole decoded stream in 1024-byte chunks until end of stream.
                    while ((read = in.read(cache)) != -1) {
                        bos.write(cache, 0, read);
                    }

                    bos.close();
                    in.close();
                    result.bytes = bos.toByteArray();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error = e.getMessage();
                }
                break;
            case 4:
                // Mode 4 is a POST with no body, signed through the URL, and reads the response as
                // text.
                result = new TaskResult();

                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();
                    result.text = NetUtils.readText(in, connection.getHeaderField("Content-Encoding"));
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error = e.getMessage();
                }
                break;
            case 5:
                // Mode 5 is a plain GET, signed through the URL, and reads the response as text.
                result = new TaskResult();

                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.connect();
                    result.text = NetUtils.readText(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error = e.getMessage();
                }
                break;
            case 6:
                // Mode 6 matches mode 1, a gzipped JSON body and a text reply, except that the
                // method is POST.
                postData = new Gson().toJson(params);
                result = new TaskResult();
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    connection.connect();
                    gos = new GZIPOutputStream(connection.getOutputStream());
                    gos.write(postData.getBytes(StandardCharsets.UTF_8));
                    gos.flush();
                    gos.close();
                    in = connection.getInputStream();
                    result.text = NetUtils.readText(in, connection.getHeaderField("Content-Encoding"));
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error = e.getMessage();
                }
                break;
            case 7:
                // Mode 7 is a multipart upload. It sends an optional FileText field, then one file
                // part, then the closing boundary, and reads text only on HTTP 200.
                result = new TaskResult();

                // A random UUID serves as the boundary, so it is unlikely to appear inside the
                // uploaded bytes.
                String boundary = UUID.randomUUID().toString();
                String disposition = part.buildDisposition();
                try {
                    DataOutputStream dos;
                    int code;
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    String contentType = "multipart/form-data;boundary=" + boundary;
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    if (contentType == null || contentType.equals("")) {
                        contentType = "application/json";
                    }
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    dos = new DataOutputStream(connection.getOutputStream());
                    StringBuilder sbInit = new StringBuilder();
                    // The FileText field is written only when content is non-empty. An empty
                    // content string leaves the file part as the only part.
                    if (part.content.length() > 0) {
                        sbInit.append("--");
                        sbInit.append(boundary);// 每个form每个参数的前缀必须有“--”加上boundary作为开始，用于分割不用的参数
                        sbInit.append("\r\n");
                        sbInit.append("Content-Disposition: form-data; name=\"FileText\"\r\n");
                        sbInit.append("\r\n");
                        sbInit.append(part.content);
                        sbInit.append("\r\n");
                    }
                    // The file part header is always written, even when filePath is empty.
                    sbInit.append("--");
                    sbInit.append(boundary);// 每个form每个参数的前缀必须有“--”加上boundary作为开始，用于分割不用的参数
                    sbInit.append("\r\n");

                    sbInit.append("Content-Disposition: form-data; ");
                    sbInit.append(disposition);
                    sbInit.append("\r\n");
                    sbInit.append("\r\n");
                    dos.write(sbInit.toString().getBytes());
                    // With an empty filePath the file part is sent with no data between its header
                    // and the closing CRLF.
                    if (!part.filePath.equals("")) {
                        // 发送文件流
                        try (InputStream is = new FileInputStream(part.filePath)) {
                            byte[] bytes = new byte[1024];
                            int len = 0;
                            while ((len = is.read(bytes)) != -1) {
                                dos.write(bytes, 0, len);
                            }
                        }
                    }
                    // This CRLF ends the file data. It must come before the closing boundary,
                    // which is the boundary wrapped in two dashes on both sides.
                    dos.write("\r\n".getBytes());
                    // 以--boundary--来表示所有参数的结束
                    byte[] closingBoundary = ("--" + boundary + "--\r\n").getBytes();
                    dos.write(closingBoundary);
                    dos.flush();
                    // getResponseCode sends the buffered request and waits for the status. Any
                    // code other than 200 leaves text empty and puts the status code into error.
                    code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        in = connection.getInputStream();
                        result.text = NetUtils.readText(in, connection.getHeaderField("Content-Encoding"));
                    } else {
                        result.error = "上传失败：code=" + code;
                        Log.e("HttpRequest","request error"+code);
                    }
                } catch (Exception e) {
                    // Failures here are recorded in error but not printed.
                    result.error = e.getMessage();
                }
                break;
            case 8:
                // Mode 8 expects a response made of Json-Length bytes of UTF-8 JSON followed by
                // binary data. The JSON goes into text and the rest into bytes.
                result = new TaskResult();

                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.connect();
                    in = NetUtils.wrapDecoding(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));

                    String lenConf = connection.getHeaderField("Json-Length");
                    // If the Json-Length header is missing or not numeric, parseInt throws and the
                    // catch turns this into an error result.
                    byte[] buff = readLength(in, Integer.parseInt(lenConf));
                    result.text = new String(buff, StandardCharsets.UTF_8);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] cache = new byte[1024];
                    int read;
                    // Everything after the JSON prefix, up to end of stream, goes into bytes.
                    while ((read = in.read(cache)) != -1) {
                        bos.write(cache, 0, read);
                    }
                    result.bytes = bos.toByteArray();

                    bos.close();
                    in.close();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error = e.getMessage();
                }
                break;
            case 9:
                // Mode 9 sends a gzipped JSON body like mode 1. It reads a JSON prefix of
                // Json-Length bytes and can then save a trailing file.
                postData = new Gson().toJson(params);
                result = new TaskResult();

                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.setRequestProperty("Content-Encoding", "gzip");
                    connection.connect();
                    gos = new GZIPOutputStream(connection.getOutputStream());
                    gos.write(postData.getBytes(StandardCharsets.UTF_8));
                    gos.flush();
                    gos.close();

                    in = NetUtils.wrapDecoding(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));

                    String lenConf = connection.getHeaderField("Json-Length");
                    String lenFile = connection.getHeaderField("File-Length");
                    int jsonLen = Integer.parseInt(lenConf);
                    // Both headers are required; a null header value makes parseInt throw, and the
                    // catch records the message in error.
                    int fileLen = Integer.parseInt(lenFile);

                    byte[] buff = readLength(in, jsonLen);
                    result.text = new String(buff, StandardCharsets.UTF_8);

                    long savedBytes = 0;
                    String savePath = "";
                    // File-Length is only tested for being above zero. The copy itself runs to end
                    // of stream whatever its value.
                    if (fileLen > 0) {
                        // The file is saved at part.filePath plus 8 random characters, for example
                        // "/cache/dl_" becomes "/cache/dl_" followed by 8 random characters. part
                        // must therefore be set whenever a file can come back.
                        savePath = part.filePath + NetUtils.randomString(8);
                        try (FileOutputStream os = new FileOutputStream(savePath)) {
                            int read;
                            byte[] cache = new byte[1024];

                            while ((read = in.read(cache)) != -1) {
                                savedBytes = savedBytes + read;
                                os.write(cache, 0, read);
                            }
                        }
                        in.close();
                    }

                    // On success, error carries the saved file path when at least one byte was
                    // written, and an empty string otherwise.
                    result.error = savedBytes > 0 ? savePath : "";
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    result.error = e.getMessage();
                }
                break;
            case 10:
                // Mode 10 uploads like mode 7 and then reads the response like mode 9, with a JSON
                // prefix and an optional saved file.
                result = new TaskResult();

                boundary = UUID.randomUUID().toString();
                disposition = part.buildDisposition();
                try {
                    DataOutputStream dos;
                    int code;
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    String contentType = "multipart/form-data;boundary=" + boundary;
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    if (contentType == null || contentType.equals("")) {
                        contentType = "application/json";
                    }
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    dos = new DataOutputStream(connection.getOutputStream());
                    StringBuilder sbInit = new StringBuilder();
                    if (part.content.length() > 0) {
                        sbInit.append("--");
                        sbInit.append(boundary);// 每个form每个参数的前缀必须有“--”加上boundary作为开始，用于分割不用的参数
                        sbInit.append("\r\n");
                        sbInit.append("Content-Disposition: form-data; name=\"FileText\"\r\n");
                        sbInit.append("\r\n");
                        sbInit.append(part.content);
                        sbInit.append("\r\n");
                    }
                    sbInit.append("--");
                    sbInit.append(boundary);// 每个form每个参数的前缀必须有“--”加上boundary作为开始，用于分割不用的参数
                    sbInit.append("\r\n");
                    sbInit.append("Content-Disposition: form-data; ");
                    sbInit.append(disposition);
                    sbInit.append("\r\n");
                    sbInit.append("\r\n");
                    dos.write(sbInit.toString().getBytes());
                    if (!part.filePath.equals("")) {
                        // 发送文件流
                        try (InputStream is = new FileInputStream(part.filePath)) {
                            byte[] bytes = new byte[1024];
                            int len;
                            while ((len = is.read(bytes)) != -1) {
                                dos.write(bytes, 0, len);
                            }
                        }
                    }
                    dos.write("\r\n".getBytes());
                    // 以--boundary--来表示所有参数的结束
                    byte[] closingBoundary = ("--" + boundary + "--\r\n").getBytes();
                    dos.write(closingBoundary);
                    dos.flush();
                    code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        in = NetUtils.wrapDecoding(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));

                        String lenConf = connection.getHeaderField("Json-Length");
                        String lenFile = connection.getHeaderField("File-Length");
                        int jsonLen = Integer.parseInt(lenConf);
                        int fileLen = Integer.parseInt(lenFile);

                        byte[] buff = readLength(in, jsonLen);
                        result.text = new String(buff, StandardCharsets.UTF_8);

                        long savedBytes = 0;
                        String savePath = "";
                        if (fileLen > 0) {
                            savePath = part.filePath + NetUtils.randomString(8);
                            try (FileOutputStream os = new FileOutputStream(savePath)) {
                                int read;
                                byte[] cache = new byte[1024];

                                while ((read = in.read(cache)) != -1) {
                                    savedBytes = savedBytes + read;
                                    os.write(cache, 0, read);
                                }
                            }
                            in.close();
                        }

                        // As in mode 9, error holds the saved path when bytes were written, or an
                        // empty string.
                        result.error = savedBytes > 0 ? savePath : "";
                        connection.disconnect();
                    } else {
                        // On a status other than 200 the response body is not read, and the status
                        // code goes into error.
                        result.error = "上传失败：code=" + code;
                    }
                } catch (Exception e) {
                    result.error = e.getMessage();
                }
                break;
            default:
                // Any other mode, including 0 for an unmapped type, leaves result null, so
                // onFinish receives null.
                result = null;
                break;
        }
        // Always null; callers read the outcome from the result field instead.
        return null;
    }

    /**
     * Reads at most total bytes, so the rest of the stream is left for the caller. A negative
     * total throws, and zero returns an empty array.
     */
    private static byte[] readLength(InputStream in, int total) throws IOException {
        if (total < 0) {
            throw new IOException("invalid length: " + total);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] cache = new byte[1024];
        int remain = total;
        while (remain > 0) {
            // Each read asks for no more than remain, so nothing past total is consumed. For total
            // = 2500 the reads request 1024, 1024 and then 452 bytes.
            int read = in.read(cache, 0, Math.min(cache.length, remain));
            if (read == -1) {
                // An early end of stream stops the loop without an error, so the returned array
                // can be shorter than total.
                break;
            }
            bos.write(cache, 0, read);
            remain -= read;
        }
        return bos.toByteArray();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Only the first value is forwarded as progress; pos is always 0.
        listener.onProgress(url, values[0], 0);
    }
}
