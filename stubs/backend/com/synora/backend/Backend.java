/*
 * Stand-in for the servers the app talks to, none of which can be had here: the app's backend
 * (live.example), TMDB, and the playlist, stream, image and video hosts. It is one small HTTP
 * server, used as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so every plain-http
 * request of the app reaches it in proxy form; https URLs are rerouted to it by a
 * URLStreamHandlerFactory. Every answer is computed from data.json and the request.
 */
package com.synora.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.synora.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Backend {
    /** Every request seen, as "METHOD absoluteURL". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static final String API_HOST = "live.example";
    private static final String FACTORY_GUARD = "com.synora.backend.httpsFactoryInstalled";
    private static final Set<String> VIDEO_HOSTS = Set.of("vidabc.com", "rapidvideo.com", "streamin.to", "gamovideo.com");
    private static final Pattern WORD = Pattern.compile("\\b\\w+\\b");
    private static final String QUOTED = "'((?:\\\\.|[^'\\\\])*)'";
    private static final Pattern PACKED = Pattern.compile("\\}\\s*\\(\\s*" + QUOTED + "\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*"
            + QUOTED + "\\.split\\(\\s*'\\|'\\s*\\)", Pattern.DOTALL);
    private static final byte[] PNG = solidPng(8, 0x3F51B5);

    private static HttpServer server;
    private static ExecutorService pool;
    private static volatile JSONObject data;

    private Backend() {}

    // ---------------------------------------------------------------- lifecycle

    public static synchronized int start(String dataFile) throws IOException {
        stop();
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Backend::handle);
        pool = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        installHttpsRouting();
        return port;
    }

    public static synchronized void stop() {
        if (server == null) return;
        String port = String.valueOf(server.getAddress().getPort());
        server.stop(0);
        pool.shutdownNow();
        server = null;
        if (port.equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Once per JVM (the guard is a System property, as this class may be loaded more than once). */
    private static void installHttpsRouting() {
        synchronized (System.class) {
            if (System.getProperty(FACTORY_GUARD) != null) return;
            System.setProperty(FACTORY_GUARD, "true");
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsAsHttp() : null);
        } catch (Error alreadySet) {
            // Another factory owns the JVM; https then stays unrouted.
        }
    }

    /** Opens https URLs as the same URL over http, through the proxy configured when connecting. */
    private static final class HttpsAsHttp extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // Unlike a real https connection, the request goes out as plain http with port 443
            // dropped to the http default, so no TLS takes place.
            URL plain = new URL("http", u.getHost(), u.getPort() == 443 ? -1 : u.getPort(), u.getFile());
            String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
            if (host == null || port == null) return plain.openConnection();
            return plain.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port))));
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy ignored) throws IOException {
            return openConnection(u);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }

    // ---------------------------------------------------------------- dispatch

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String durationHeader;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply plain(String body) { return text(200, "text/plain", body); }
    private static Reply json(Object body) { return text(200, "application/json", body.toString()); }
    private static Reply html(String body) { return text(200, "text/html", body); }
    private static Reply status(int code) { return new Reply(code, null, new byte[0]); }
    private static Reply notFound() { return text(404, "text/plain", "Not Found"); }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String hostHeader = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            String absolute = uri.isAbsolute() ? uri.toString() : "http://" + hostHeader + uri;
            requests.add(ex.getRequestMethod() + " " + absolute);
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply;
            try {
                String host = uri.getHost() != null ? uri.getHost() : hostHeader.replaceFirst(":\\d+$", "");
                String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
                reply = route(ex.getRequestMethod(), bareHost(host), path, uri.getRawQuery(),
                        new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                reply = text(500, "text/plain", String.valueOf(e));
            }
            if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.durationHeader != null) ex.getResponseHeaders().set("Content-Duration", reply.durationHeader);
            boolean empty = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) ex.getResponseBody().write(reply.body);
        }
    }

    private static Reply route(String method, String host, String path, String query, String body) throws Exception {
        String url = "http://" + host + path;
        if (url.equals(normalize(data.getJSONObject("config").getString("tp")))) return status(data.getInt("testproxy_status"));
        String stream = keyFor(data.getJSONObject("streams"), url);
        if (stream != null) return stream(stream);
        String playlist = keyFor(data.getJSONObject("playlists"), url);
        if (playlist != null) return m3u(data.getJSONObject("playlists").getJSONArray(playlist));
        if (VIDEO_HOSTS.contains(host)) return videoHost(host, url, query);
        if (host.equals(API_HOST)) return backend(method, path, query, body);
        if (host.equals("api.themoviedb.org")) return tmdb(path, query);
        if (host.equals("puu.sh") || host.equals("image.tmdb.org") || path.toLowerCase().matches(".*\\.(png|jpg)")) {
            return new Reply(200, "image/png", PNG);
        }
        return notFound();
    }

    // ---------------------------------------------------------------- the app's backend

    private static Reply backend(String method, String path, String query, String body) throws Exception {
        if (path.equals("/" + Utils.hexToString("6170705f2e61706b"))) {
            return new Reply(200, "application/vnd.android.package-archive", data.getString("update").getBytes(StandardCharsets.UTF_8));
        }
        if (!path.startsWith("/apiv2/")) return notFound();
        String p = path.substring("/apiv2/".length());
        if (p.isEmpty()) return status(200); // ping sent when a playlist is saved
        String info = Utils.hexToString("63616e616c2f");
        if (p.startsWith(info)) return channelInfo(p.substring(info.length()), query);
        String[] s = p.split("/", -1);
        String arg = s.length > 1 ? s[1] : "";
        switch (s[0]) {
            case "mensaje_inicial": return plain(data.getString("mensaje_inicial"));
            case "codigo": return plain(isCode(arg) ? "1" : "0");
            case "iniciar_":
                return json(new JSONObject().put("url", data.getString("url")).put("version", data.getString("version"))
                        .put("mensaje", data.getJSONObject("mensaje")));
            case "cargar": {
                JSONObject out = new JSONObject(data.getJSONObject("config").toString());
                out.put("codigo", isCode(arg) ? data.getJSONObject("codes").getString(arg) : "0");
                out.put("categorias", data.getJSONArray("categories"));
                return json(out);
            }
            case "tv": return json(channelList(s));
            case "epg": {
                JSONObject c = find(data.getJSONArray("channels"), "id", arg);
                JSONArray guide = new JSONArray();
                for (JSONObject g : objects(c == null ? null : c.optJSONArray("guide"))) {
                    guide.put(new JSONArray().put(g.getString("time")).put(g.getString("title")));
                }
                return json(guide);
            }
            case "peliculas": return json(movieList(s.length > 1 ? arg : null));
            case "pelicula": {
                JSONObject m = find(data.getJSONArray("movies"), "id", arg);
                return m == null ? notFound() : json(movieDetails(m));
            }
            case "series": {
                JSONArray out = new JSONArray();
                for (JSONObject sr : objects(data.getJSONArray("series"))) {
                    out.put(row(sr, "id", "name", "alias", "poster", "backdrop"));
                }
                return json(out);
            }
            case "serie": {
                JSONObject sr = find(data.getJSONArray("series"), "id", arg);
                if (sr == null) return notFound();
                JSONArray out = new JSONArray();
                for (JSONObject season : objects(sr.getJSONArray("seasons"))) {
                    out.put(new JSONArray().put(season.getString("name")).put(season.getJSONArray("episodes")));
                }
                return json(out);
            }
            case "unpack": {
                String js = "POST".equals(method) ? param(body, "js") : null;
                String unpacked = js == null ? null : unpack(js);
                return unpacked == null ? text(400, "text/plain", "Cannot unpack") : plain(unpacked);
            }
            default: return notFound();
        }
    }

    private static boolean isCode(String code) throws JSONException {
        return !code.isEmpty() && data.getJSONObject("codes").has(code);
    }

    /** tv/<sel>/<order>[/<code>][/1] */
    private static JSONArray channelList(String[] s) throws JSONException {
        String sel = s.length > 1 ? s[1] : "0", order = s.length > 2 ? s[2] : "1";
        String code = "";
        boolean parental = false;
        if (s.length >= 5) {
            code = s[3];
            parental = s[4].equals("1");
        } else if (s.length == 4) {
            if (isCode(s[3])) code = s[3];
            else parental = s[3].equals("1");
        }
        boolean knownCode = isCode(code);
        Set<String> wanted = sel.equals("0") || sel.isEmpty() ? null : new HashSet<>(Arrays.asList(sel.split("-")));
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject c : objects(data.getJSONArray("channels"))) {
            if (wanted != null && !wanted.contains(c.getString("category"))) continue;
            if (parental && c.optBoolean("adult")) continue;
            if (c.optBoolean("code") && !knownCode) continue;
            shown.add(c);
        }
        if (order.equals("2")) {
            List<String> categories = new ArrayList<>();
            for (int i = 0; i < data.getJSONArray("categories").length(); i++) {
                categories.add(data.getJSONArray("categories").getJSONArray(i).getString(0));
            }
            shown.sort((a, b) -> Integer.compare(rank(categories, a.optString("category")), rank(categories, b.optString("category"))));
        }
        JSONArray out = new JSONArray();
        for (JSONObject c : shown) out.put(row(c, "id", "name", "logo", "stream", "description", "headers", "next", "category"));
        return out;
    }

    private static int rank(List<String> categories, String category) {
        int i = categories.indexOf(category);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    /** The channel's current programme: its first guide entry, else its own "now" and description. */
    private static Reply channelInfo(String id, String rawQuery) throws Exception {
        JSONObject c;
        if (id.equals("0")) {
            String name = param(rawQuery, "c");
            c = name == null ? null : findIgnoreCase(data.getJSONArray("channels"), "name", name);
        } else {
            c = find(data.getJSONArray("channels"), "id", id);
        }
        if (c == null) return notFound();
        JSONArray guide = c.optJSONArray("guide");
        if (guide != null && guide.length() > 0) {
            JSONObject now = guide.getJSONObject(0);
            return json(new JSONArray().put(now.getString("title")).put(now.optString("description")));
        }
        return json(new JSONArray().put(c.optString("now")).put(c.optString("description")));
    }

    private static JSONArray movieList(String genre) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject m : objects(data.getJSONArray("movies"))) {
            if (genre != null && !m.getString("genre").equalsIgnoreCase(genre)) continue;
            out.put(row(m, "id", "title", "poster", "genre", "year", "tmdb").put(m.getInt("rating")));
        }
        return out;
    }

    private static JSONObject movieDetails(JSONObject m) throws JSONException {
        JSONArray links = new JSONArray();
        for (JSONObject l : objects(m.getJSONArray("links"))) links.put(row(l, "url", "calidad", "lenguaje"));
        return new JSONObject().put("sinopsis", m.getString("sinopsis")).put("enlaces", links)
                .put("posters", m.getJSONArray("posters")).put("capturas", m.getJSONArray("capturas"));
    }

    // ---------------------------------------------------------------- other hosts

    private static Reply stream(String key) throws JSONException {
        Reply r = new Reply(200, key.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : key.endsWith(".mp3") ? "audio/mpeg" : "video/" + key.substring(key.lastIndexOf('.') + 1), new byte[0]);
        r.durationHeader = String.valueOf(data.getJSONObject("streams").getInt(key));
        return r;
    }

    private static Reply m3u(JSONArray entries) throws JSONException {
        StringBuilder out = new StringBuilder("#EXTM3U");
        for (JSONObject e : objects(entries)) {
            String name = e.getString("name"), logo = e.optString("logo");
            out.append("\n#EXTINF:-1");
            if (e.optBoolean("attrs")) {
                out.append(" tvg-name=\"").append(name).append('"');
                if (!logo.isEmpty()) out.append(" tvg-logo=\"").append(logo).append('"');
            }
            out.append(',').append(name);
            if (e.has("group")) out.append("\n#EXTGRP:").append(e.getString("group"));
            out.append('\n').append(e.getString("url"));
        }
        return text(200, "audio/x-mpegurl", out.toString());
    }

    /** credits of a movie by its TMDB id, with the data's key only. */
    private static Reply tmdb(String path, String query) throws Exception {
        Matcher m = Pattern.compile("/3/movie/(\\w+)/credits").matcher(path);
        if (!m.matches()) return notFound();
        if (!data.getJSONObject("config").getString("imdb").equals(param(query, "api_key"))) {
            return text(401, "application/json", "{\"status_code\":7,\"status_message\":\"Invalid API key\"}");
        }
        JSONObject movie = find(data.getJSONArray("movies"), "tmdb", m.group(1));
        if (movie == null) {
            return text(404, "application/json", "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}");
        }
        return json(new JSONObject().put("id", Integer.parseInt(m.group(1))).put("cast", movie.getJSONArray("cast")));
    }

    /** A link's page on a video host, or that host's download page for a known link id. */
    private static Reply videoHost(String host, String url, String query) throws Exception {
        List<JSONObject> links = new ArrayList<>();
        for (JSONObject movie : objects(data.getJSONArray("movies"))) {
            for (JSONObject l : objects(movie.getJSONArray("links"))) {
                if (VIDEO_HOSTS.contains(bareHost(URI.create(l.getString("url")).getHost()))) links.add(l);
            }
        }
        for (JSONObject l : links) {
            if (normalize(l.getString("url")).equals(url)) return videoPage(host, l);
        }
        boolean dlPage = (host.equals("vidabc.com") && url.endsWith("/dl") && "view".equals(param(query, "op")))
                || (host.equals("streamin.to") && url.endsWith("/cgi-bin/index_dl.cgi"));
        String id = param(query, "id");
        for (JSONObject l : links) {
            if (dlPage && linkId(l.getString("url")).equals(id)) return html("<html><body>Descarga lista</body></html>");
        }
        return notFound();
    }

    private static Reply videoPage(String host, JSONObject link) throws JSONException {
        String stream = link.optString("stream"), id = linkId(link.getString("url"));
        String thumb = "tracks: [{ file: \"http://images.example/" + id + ".jpg\", kind: \"thumbnails\" }], ";
        StringBuilder page = new StringBuilder("<html><head><title>Video</title></head><body>\n<div id=\"v\"></div>\n");
        if (stream.isEmpty()) {
            page.append("<p>El archivo no existe o fue borrado.</p>\n");
        } else if (host.equals("vidabc.com")) {
            page.append("<script>jwplayer(\"v\").setup({ " + thumb + "file: \"").append(stream).append("\", width: \"100%\" });</script>\n")
                .append("<a href='http://vidabc.com/dl?op=view&id=").append(id).append("'>Descargar</a>\n");
        } else if (host.equals("rapidvideo.com")) {
            page.append("<script>var config = {\"sources\":[{\"file\":\"").append(stream.replace("/", "\\/"))
                .append("\",\"label\":\"720p\"}]};</script>\n");
        } else if (link.optBoolean("packed")) {
            page.append("<script type='text/javascript'>").append(pack("jwplayer(\"v\").setup({" + thumb + "file:\"" + stream + "\"})"))
                .append("</script>\n<script type='text/javascript'>").append(pack("var popup = true")).append("</script>\n");
        } else {
            page.append("<script>jwplayer(\"v\").setup({ " + thumb + "file: '").append(stream).append("' });</script>\n")
                .append("<a href='http://streamin.to/cgi-bin/index_dl.cgi?id=").append(id).append("'>Descargar</a>\n");
        }
        return html(page.append("</body></html>").toString());
    }

    /** "http://vidabc.com/embed-vb102a.html" gives "vb102a". */
    private static String linkId(String url) {
        String last = URI.create(url).getPath().replaceFirst(".*/", "").replaceFirst("^embed-", "");
        return last.replaceFirst("\\..*$", "");
    }

    // ---------------------------------------------------------------- packed scripts

    /** Packs source in the classic p,a,c,k,e,d form: words become base-36 indices into a keyword list. */
    static String pack(String source) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(source);
        StringBuffer payload = new StringBuffer();
        while (m.find()) {
            int i = words.indexOf(m.group());
            if (i < 0) {
                i = words.size();
                words.add(m.group());
            }
            m.appendReplacement(payload, Integer.toString(i, 36));
        }
        m.appendTail(payload);
        String quoted = payload.toString().replace("\\", "\\\\").replace("'", "\\'");
        return "eval(function(p,a,c,k,e,d){while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+c.toString(a)+'\\\\b','g'),k[c]);return p}('"
                + quoted + "',36," + words.size() + ",'" + String.join("|", words) + "'.split('|'),0,{}))";
    }

    /** The unpacked text of a packed script, or null when it cannot be parsed. */
    static String unpack(String js) {
        Matcher m = PACKED.matcher(js);
        if (!m.find()) return null;
        int radix;
        try {
            radix = Integer.parseInt(m.group(2));
        } catch (NumberFormatException e) {
            return null;
        }
        if (radix < 2 || radix > 36) return null;
        String[] keywords = unescape(m.group(4)).split("\\|", -1);
        Matcher w = WORD.matcher(unescape(m.group(1)));
        StringBuffer out = new StringBuffer();
        while (w.find()) {
            String word = w.group();
            try {
                int i = Integer.parseInt(word, radix);
                if (i >= 0 && i < keywords.length && !keywords[i].isEmpty()) word = keywords[i];
            } catch (NumberFormatException notAnIndex) {
                // left as it is
            }
            w.appendReplacement(out, Matcher.quoteReplacement(word));
        }
        return w.appendTail(out).toString();
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    // ---------------------------------------------------------------- helpers

    /** A row of the given fields, as strings. */
    private static JSONArray row(JSONObject o, String... fields) {
        JSONArray a = new JSONArray();
        for (String f : fields) a.put(o.optString(f));
        return a;
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static JSONObject find(JSONArray a, String field, String value) throws JSONException {
        for (JSONObject o : objects(a)) if (o.optString(field).equals(value)) return o;
        return null;
    }

    private static JSONObject findIgnoreCase(JSONArray a, String field, String value) throws JSONException {
        for (JSONObject o : objects(a)) if (o.optString(field).equalsIgnoreCase(value)) return o;
        return null;
    }

    /** The data key naming the same URL (scheme, "www." and query aside), or null. */
    private static String keyFor(JSONObject map, String url) {
        for (Iterator<String> it = map.keys(); it.hasNext(); ) {
            String key = it.next();
            if (normalize(key).equals(url)) return key;
        }
        return null;
    }

    private static String normalize(String url) {
        URI u = URI.create(url);
        return "http://" + bareHost(u.getHost()) + (u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath());
    }

    private static String bareHost(String host) {
        String h = host == null ? "" : host.toLowerCase();
        return h.startsWith("www.") ? h.substring(4) : h;
    }

    /** A form/query parameter, URL-decoded; "&" and "?" both end a value (the app appends "?guid"). */
    private static String param(String query, String name) {
        if (query == null) return null;
        for (String part : query.split("[&?]")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A size x size PNG of one colour (8-bit RGB). */
    private static byte[] solidPng(int size, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < size; x++) raw.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                raw.writeTo(z);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
