/*
 * Sends MainActivity's requests to the home-control backend at the server URL setting and keeps
 * the session cookie in SharedPreferences, so a new activity starts with the session of the last
 * one. A 2xx answer gives its JSON object; any other status becomes a Failure carrying the
 * server's error text. The HTTP exchange itself sits behind Transport, which tests replace.
 */
package pro.gardetix.casagrande;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    /**
     * One HTTP exchange: method "GET" or "POST", the full URL, the stored cookie (or null) and the
     * JSON body (null for a GET).
     */
    interface Transport { Reply exchange(String method, String url, String cookie, String body) throws IOException; }

    /**
     * cookie is the "session=..." pair the answer sets, or null when it sets none.
     */
    static final class Reply {
        final int status; final String body, cookie;
        Reply(int status, String body, String cookie) { this.status = status; this.body = body; this.cookie = cookie; }
    }

    /**
     * A non-2xx answer; the message is the server's text, shown to the user as it is.
     */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private final SharedPreferences prefs;
    private final String base;
    private final Transport transport;

    /**
     * A null transport means the real one, HttpURLConnection to the server URL setting.
     */
    ApiClient(Context context, Transport transport) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        base = context.getString(R.string.server_url);
        this.transport = transport != null ? transport : ApiClient::http;
    }

    /**
     * A null body is a GET, anything else a POST of the JSON. I/O errors propagate as they are.
     */
    JSONObject request(String path, JSONObject body) throws IOException, JSONException, Failure {
        Reply reply = transport.exchange(body == null ? "GET" : "POST", base + path, prefs.getString("cookie", null), body == null ? null : body.toString());
        if (reply.cookie != null) prefs.edit().putString("cookie", reply.cookie).apply();
        if (reply.status >= 200 && reply.status < 300) return reply.body == null || reply.body.isEmpty() ? new JSONObject() : new JSONObject(reply.body);
        // An answer without a readable error text, such as a proxy's HTML page, gets a generic one.
        String error = "";
        if (reply.body != null) try { error = new JSONObject(reply.body).optString("error"); } catch (JSONException ignored) { }
        throw new Failure(reply.status, error.isEmpty() ? "Richiesta non riuscita (errore " + reply.status + ")." : error);
    }

    /**
     * Forgets the stored session, so the next request goes out signed out.
     */
    void clear() { prefs.edit().remove("cookie").apply(); }

    private static Reply http(String method, String url, String cookie, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method); connection.setConnectTimeout(10000); connection.setReadTimeout(20000);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream(); byte[] chunk = new byte[8192];
            if (in != null) try (InputStream stream = in) { for (int n; (n = stream.read(chunk)) > 0; ) text.write(chunk, 0, n); }
            // Only the name=value pair is kept; path and flags are the server's concern.
            String setCookie = connection.getHeaderField("Set-Cookie");
            return new Reply(status, text.toString("UTF-8"), setCookie == null ? null : setCookie.split(";", 2)[0]);
        } finally { connection.disconnect(); }
    }
}
