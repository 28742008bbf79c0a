/*
 * Stand-in for the outside servers that the app calls: the chord site's search API (busca.asp),
 * YouTube's Data API v3 (search and videos) and the media hosts (thumbnails, Deezer covers and
 * previews, push pictures at http://media.stubs.example/<file>). It answers from its own data in
 * stubs/data (songs.tsv, videos.tsv, media/) on the address stubs/hosts gives, port 80 (http, any host) and 443 (https
 * with target/stubs.jks); stubs/hosts sends the code's host names here (-Djdk.net.hosts.file).
 */
package br.com.norbeto.cifras.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    static final String MEDIA = "http://media.stubs.example/";
    /** Rows in each page of busca.asp: page p lists matches (p - 1) * PAGE up to p * PAGE. */
    static final int PAGE = 10;

    private static StubServer running;

    private final Path data = Paths.get(System.getProperty("stubs.data", "stubs/data"));
    private final List<String[]> songs, videos;
    private final HttpServer http, https;

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) running = new StubServer();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    private StubServer() throws Exception {
        songs = read("songs.tsv");
        videos = read("videos.tsv");
        char[] pass = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(System.getProperty("stubs.keystore", "target/stubs.jks")), pass), pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getByName("media.stubs.example"); // where stubs/hosts points the names
        http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https = secure;
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name), UTF_8))
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        String type = "application/json; charset=UTF-8";
        int code = 200;
        byte[] body;
        if (path.equals("/busca.asp")) {
            body = busca(params(query, ISO_8859_1)).getBytes(ISO_8859_1);
            type = "application/json; charset=ISO-8859-1";
        } else if (path.equals("/youtube/v3/search")) {
            body = search(params(query, UTF_8)).getBytes(UTF_8);
        } else if (path.equals("/youtube/v3/videos")) {
            body = videos(params(query, UTF_8)).getBytes(UTF_8);
        } else {
            // Media are sent as octet-stream: URL.getContent() of an image/* type gives no InputStream.
            Path file = data.resolve("media").resolve(path.substring(path.lastIndexOf('/') + 1));
            type = "application/octet-stream";
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                code = 404;
                body = new byte[0];
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Songs whose artist and title hold every word of q (t=palavra: whole words, else word starts). */
    private String busca(Map<String, String> q) {
        List<String[]> found = match(songs, q.get("q"), "palavra".equals(q.get("t")), 1, 3);
        int p = Integer.parseInt(q.getOrDefault("p", "1"));
        int shown = Math.max(Math.min(found.size(), p * PAGE), 0);
        StringBuilder list = new StringBuilder();
        for (String[] s : found.subList(Math.min(Math.max((p - 1) * PAGE, 0), shown), shown))
            list.append(list.length() > 0 ? "," : "").append("{\"TIPO\":").append(str(s[0]))
                    .append(",\"ARTISTA\":").append(str(s[1])).append(",\"COD_ARTISTA\":").append(str(s[2]))
                    .append(",\"TITULO\":").append(str(s[3])).append(",\"COD_TITULO\":").append(str(s[4]))
                    .append(",\"IMAGEM\":").append(str(MEDIA + s[5])).append('}');
        return "{\"total\":" + found.size() + ",\"busca\":[" + list + "]}";
    }

    /** Ids of the videos whose channel and title hold every word of q, at most maxResults (default 5). */
    private String search(Map<String, String> q) {
        List<String[]> found = match(videos, q.get("q"), false, 1, 2);
        int max = Math.min(found.size(), Integer.parseInt(q.getOrDefault("maxResults", "5")));
        StringBuilder items = new StringBuilder();
        for (String[] v : found.subList(0, Math.max(max, 0)))
            items.append(items.length() > 0 ? "," : "")
                    .append("{\"id\":{\"kind\":\"youtube#video\",\"videoId\":").append(str(v[0])).append("}}");
        return "{\"items\":[" + items + "]}";
    }

    /** Snippet, duration and view count of each known id in the comma-separated id list. */
    private String videos(Map<String, String> q) {
        StringBuilder items = new StringBuilder();
        for (String id : q.getOrDefault("id", "").split(","))
            for (String[] v : videos)
                if (v[0].equals(id))
                    items.append(items.length() > 0 ? "," : "").append("{\"id\":").append(str(v[0]))
                            .append(",\"snippet\":{\"title\":").append(str(v[2]))
                            .append(",\"thumbnails\":{\"default\":{\"url\":").append(str(MEDIA + v[5]))
                            .append("}}},\"contentDetails\":{\"duration\":").append(str(v[3]))
                            .append("},\"statistics\":{\"viewCount\":").append(str(v[4])).append("}}");
        return "{\"items\":[" + items + "]}";
    }

    private static List<String[]> match(List<String[]> rows, String query, boolean whole, int... columns) {
        String[] words = words(query == null ? "" : query).trim().split(" ");
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows) {
            StringBuilder text = new StringBuilder();
            for (int c : columns) text.append(row[c]).append(' ');
            String t = words(text.toString());
            if (Arrays.stream(words).allMatch(w -> t.contains(" " + w + (whole ? " " : "")))) found.add(row);
        }
        return found;
    }

    /** Lower case words without accents, each with a space before and after. */
    private static String words(String s) {
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return " " + plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim() + " ";
    }

    private static Map<String, String> params(String query, Charset charset) {
        Map<String, String> map = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), charset));
            }
        return map;
    }

    /** A JSON string; characters past Latin-1 are escaped, so the text fits either charset. */
    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0xff) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
