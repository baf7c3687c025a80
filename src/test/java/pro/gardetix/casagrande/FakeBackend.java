/*
 * The tests' backend: answers each path with the reply a test sets for it and records every
 * request, so tests read what MainActivity sent. Handed in through MainActivity.testTransport.
 */
package pro.gardetix.casagrande;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class FakeBackend implements ApiClient.Transport {
    final Map<String, ApiClient.Reply> replies = new ConcurrentHashMap<>();
    /** Each request as {method, path, cookie, body}. */
    final List<String[]> sent = new CopyOnWriteArrayList<>();
    /** While set, every exchange fails as a lost connection does. */
    volatile boolean offline;

    void answer(String path, int status, String json) { replies.put(path, new ApiClient.Reply(status, json, null)); }

    @Override public ApiClient.Reply exchange(String method, String url, String cookie, String body) throws IOException {
        if (offline) throw new IOException("offline");
        String path = url.substring(url.indexOf("/api/")); sent.add(new String[]{method, path, cookie, body});
        return replies.getOrDefault(path, new ApiClient.Reply(404, "{'error':'Risorsa non trovata.'}", null));
    }

    /** The body of the last POST to path, null when none was sent. */
    String body(String path) {
        String found = null; for (String[] request : sent) if (request[1].equals(path) && request[3] != null) found = request[3];
        return found;
    }

    int count(String path) { int n = 0; for (String[] request : sent) if (request[1].equals(path)) n++; return n; }
}
