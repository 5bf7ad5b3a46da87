// Stand-in for the ElteNix analytics server (the real one can't be reached here). An HTTP server
// on 127.0.0.1 and a free port that answers the SDK's four requests as the SDK reads them:
// the worker config (with its own address as the worker), /core batches (gunzipped, parsed and
// kept for the caller to read), the receipt check (invalid unless the caller sets another
// status) and the server time (its clock, which the caller may move).
package com.eltenix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class AnalyticsServer {

    /** One request as the server got it: path, decoded query values and the unzipped body. */
    public static class Received {
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Received(String path, Map<String, String> query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();

    /** Sent as the worker config; "worker" is set to this server's address. */
    public final JSONObject config = new JSONObject();
    /** HTTP status of the answer to /core; anything but 200 makes the SDK keep the batch. */
    public volatile int coreStatus = 200;
    /** The "status" answer of the receipt check: 1, invalid, unless a test sets another. */
    public volatile int receiptStatus = 1;
    /** Seconds added to this machine's clock in the time answer. */
    public volatile long clockOffsetSeconds;

    public static AnalyticsServer start() throws IOException {
        return new AnalyticsServer();
    }

    private AnalyticsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            config.put("result", -1).put("worker", url()).put("timeForRequest", 60).put("countForRequest", 50)
                    .put("eventParamsCount", 20).put("configVersion", "1").put("sessionTimeout", 600)
                    .put("aliveTimeout", 300).put("useCustomUDID", true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Received> requests() {
        return new ArrayList<>(received);
    }

    /** The bodies of the /core batches, in arrival order. */
    public synchronized List<JSONObject> batches() throws JSONException {
        List<JSONObject> batches = new ArrayList<>();
        for (Received r : received)
            if (r.path.startsWith("/core"))
                batches.add(new JSONObject(r.body));
        return batches;
    }

    /** Every event of a metric code in every batch and level, in arrival order. */
    public synchronized List<JSONObject> events(String code) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject batch : batches()) {
            for (Iterator<String> levels = batch.keys(); levels.hasNext(); ) {
                JSONObject level = batch.getJSONObject(levels.next());
                JSONArray array = level.has("events") ? level.getJSONObject("events").optJSONArray(code) : null;
                for (int i = 0; array != null && i < array.length(); i++)
                    events.add(array.getJSONObject(i));
            }
        }
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = readBody(exchange.getRequestBody());
        synchronized (this) {
            received.add(new Received(path, query, body));
        }

        int status = 200;
        String answer = "";
        try {
            if (path.startsWith("/core")) {
                new JSONObject(body);
                status = coreStatus;
            } else if ("get_worker_server_url_v3".equals(query.get("f"))) {
                answer = config.toString();
            } else if ("check_receipt_v2".equals(query.get("f"))) {
                new JSONObject(body);
                answer = new JSONObject().put("status", receiptStatus).toString();
            } else if ("get_current_time".equals(query.get("f"))) {
                answer = new JSONObject().put("time", System.currentTimeMillis() / 1000 + clockOffsetSeconds).toString();
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    /** Bodies come gzipped without a Content-Encoding header. */
    private static String readBody(InputStream in) throws IOException {
        byte[] raw = in.readAllBytes();
        if (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new GZIPInputStream(new ByteArrayInputStream(raw)).transferTo(out);
            raw = out.toByteArray();
        }
        return new String(raw, StandardCharsets.UTF_8);
    }
}
