/*
 * Stand-in for the station's servers: the web API at radio-api.example (channels, schedule,
 * messages, surveys, voice-note uploads, images), the channels' streams, and the cover search at
 * itunes.apple.com. It works from its data file (stubs/server/radio-api.json) and keeps votes,
 * blocks and uploads in memory. Settings point the app at it: the JVM's http proxy is this server,
 * the https proxy a CONNECT tunnel of its own, the trust store a key it makes with keytool.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {

    public static final String DATA = "stubs/server/radio-api.json";
    private static final String PASSWORD = "changeit";
    /** Bytes of audio a second, and between two metadata blocks. */
    private static final int RATE = 16000;
    private static final int METAINT = RATE;

    private static final Pattern IMAGE = Pattern.compile("/(?:img/(.+)|art/(.+)/(\\d+)x(\\d+)bb)\\.png");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final JsonObject data;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;

    /** Votes: {encuesta_id, item_id, device_id, email_concurso}. */
    public final List<Map<String, String>> votes = new CopyOnWriteArrayList<>();
    /** Blocks: "encuesta_id/device_id". */
    public final Set<String> blocks = ConcurrentHashMap.newKeySet();
    /** Uploads: {email, device_id, size}. */
    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
    /** Every request's uri, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The tunnel's open client connections, closed on stop. */
    private final Set<Socket> tunnelled = ConcurrentHashMap.newKeySet();

    public static StationServer start() throws Exception {
        return start(DATA);
    }

    public static StationServer start(String dataFile) throws Exception {
        File key = key();
        StationServer server = new StationServer(dataFile, key);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnel.getLocalPort()));
        return server;
    }

    private StationServer(String dataFile, File key) throws Exception {
        try (FileReader reader = new FileReader(dataFile)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(key)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        tunnel = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    daemon(() -> connect(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public void stop() throws IOException {
        tunnel.close();
        for (Socket client : tunnelled) client.close();
        http.stop(0);
        https.stop(0);
    }

    /** The key for itunes.apple.com, made once a JVM, and the trust store the app uses. */
    private static synchronized File key() throws Exception {
        String made = System.getProperty("javax.net.ssl.trustStore");
        if (made != null) return new File(made);
        File dir = java.nio.file.Files.createTempDirectory("station").toFile();
        File key = new File(dir, "itunes.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "itunes", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", key.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD,
                "-dname", "CN=itunes.apple.com", "-ext", "SAN=dns:itunes.apple.com").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        System.setProperty("javax.net.ssl.trustStore", key.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return key;
    }

    /** One CONNECT: answers it, then pipes the client to the https server. */
    private void connect(Socket client) {
        try (Socket c = client; Socket target = new Socket("127.0.0.1", https.getAddress().getPort())) {
            tunnelled.add(c);
            if (tunnel.isClosed()) return;
            InputStream in = c.getInputStream();
            for (int last = 0, b; last != 0x0d0a0d0a; last = (last << 8) | b) {
                if ((b = in.read()) < 0) return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(target, c));
            pipe(c, target);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            tunnelled.remove(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) to.getOutputStream().write(buffer, 0, n);
            to.shutdownOutput();
        } catch (IOException ignored) {
            // either side closed
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "station");
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            requests.add(uri.toString());
            String path = uri.getPath() == null ? "" : uri.getPath();
            Map<String, String> query = form(uri.getRawQuery());
            Matcher image = IMAGE.matcher(path);
            if (path.equals("/index.php") && exchange.getRequestMethod().equals("POST")) {
                post(exchange);
            } else if (path.equals("/index.php")) {
                json(exchange, get(query));
            } else if (image.matches()) {
                boolean art = image.group(1) == null;
                send(exchange, 200, "image/png", png(art ? image.group(2) : image.group(1),
                        art ? Integer.parseInt(image.group(3)) : 200, art ? Integer.parseInt(image.group(4)) : 200));
            } else if (path.equals("/search")) {
                json(exchange, search(query.get("term")));
            } else {
                stream(exchange, uri.getPort());
            }
        } finally {
            exchange.close();
        }
    }

    private JsonElement get(Map<String, String> query) {
        String action = String.valueOf(query.get("action"));
        if (action.equals("getencuesta")) return encuesta(query.get("email"), query.get("device_id"));
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject channel = e.getAsJsonObject();
            if (action.equals("getsocial") && channel.get("account").getAsString().equals(query.get("email"))) {
                JsonObject profile = channel.deepCopy();
                for (String own : new String[]{"account", "mensajes", "programacion", "playlist"}) profile.remove(own);
                result.add(profile);
            } else if (action.equals("getprogramacion") && channel.get("nombre_pagina").getAsString().equals(query.get("radio"))
                    && channel.has("programacion")) {
                return channel.get("programacion");
            } else if (action.equals("getmensaje") && channel.get("email").getAsString().equals(query.get("email"))) {
                JsonArray mensajes = channel.getAsJsonArray("mensajes");
                JsonObject box = new JsonObject();
                for (int i = 0; i < 3; i++) box.add("mensaje" + (i + 1), mensajes.get(i));
                result.add(box);
            }
        }
        return result;
    }

    /** The first survey of the account this device has not blocked, with its tally. */
    private JsonArray encuesta(String email, String device) {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("encuestas")) {
            JsonObject survey = e.getAsJsonObject();
            String id = survey.get("id").getAsString();
            if (!survey.get("account").getAsString().equals(email) || blocks.contains(id + "/" + device)) continue;
            Map<String, Integer> tally = new HashMap<>();
            if (survey.has("votos")) {
                for (Map.Entry<String, JsonElement> before : survey.getAsJsonObject("votos").entrySet()) tally.put(before.getKey(), before.getValue().getAsInt());
            }
            String chosen = null;
            for (Map<String, String> vote : votes) {
                if (!vote.get("encuesta_id").equals(id)) continue;
                tally.merge(vote.get("item_id"), 1, Integer::sum);
                if (vote.get("device_id").equals(device)) chosen = vote.get("item_id");
            }
            int total = tally.values().stream().mapToInt(Integer::intValue).sum();
            JsonObject answer = new JsonObject();
            answer.add("id", survey.get("id"));
            answer.add("nombre", survey.get("nombre"));
            answer.add("tipo", survey.get("tipo"));
            JsonArray items = new JsonArray();
            for (JsonElement i : survey.getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject().deepCopy();
                String itemId = item.get("id").getAsString();
                item.addProperty("resultado", String.valueOf(total == 0 ? 0 : tally.getOrDefault(itemId, 0) * 100 / total));
                item.addProperty("show_result", chosen == null ? 0 : 1);
                boolean marked = itemId.equals(chosen) && survey.get("tipo").getAsString().equals("concurso");
                item.addProperty("correct_result", !marked ? -1 : survey.get("correcto").getAsString().equals(itemId) ? 1 : 0);
                items.add(item);
            }
            answer.add("items", items);
            result.add(answer);
            return result;
        }
        return result;
    }

    private void post(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        byte[] file = null;
        if (type.startsWith("multipart/form-data")) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (split < 0 || !name.find() || name.start() > split) continue;
                String value = part.substring(split + 4, part.length() - 2);
                if (part.substring(0, split).contains("filename=")) {
                    file = value.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            form = form(new String(body, StandardCharsets.UTF_8));
        }
        String action = String.valueOf(form.get("action"));
        if (action.equals("response_encuesta")) {
            Map<String, String> vote = new HashMap<>();
            for (String field : new String[]{"encuesta_id", "item_id", "device_id", "email_concurso"}) vote.put(field, form.get(field));
            votes.add(vote);
            json(exchange, encuesta(form.get("email"), form.get("device_id")));
        } else if (action.equals("block_encuesta")) {
            blocks.add(form.get("encuesta_id") + "/" + form.get("device_id"));
            json(exchange, "{\"ok\":1}");
        } else if (action.equals("upload_audio") && file != null && file.length > 0) {
            Map<String, String> upload = new HashMap<>();
            upload.put("email", form.get("email"));
            upload.put("device_id", form.get("device_id"));
            upload.put("size", String.valueOf(file.length));
            uploads.add(upload);
            json(exchange, "{\"ok\":1}");
        } else {
            send(exchange, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The catalogue song whose artist and title both occur in the term. */
    private JsonObject search(String term) {
        JsonObject result = new JsonObject();
        JsonArray results = new JsonArray();
        String wanted = String.valueOf(term).toLowerCase();
        for (JsonElement e : data.getAsJsonArray("catalogo")) {
            JsonObject song = e.getAsJsonObject();
            if (wanted.contains(song.get("artistName").getAsString().toLowerCase())
                    && wanted.contains(song.get("trackName").getAsString().toLowerCase())) {
                JsonObject found = new JsonObject();
                found.add("artistName", song.get("artistName"));
                found.add("trackName", song.get("trackName"));
                // The iTunes Search API links a real cover image here, but this URL comes back to
                // this server's art path, which serves a one-colour PNG of the asked size.
                found.addProperty("artworkUrl100", "http://radio-api.example/art/" + song.get("art").getAsString() + "/100x100bb.png");
                results.add(found);
                // Because the loop stops at the first match, resultCount is only ever 0 or 1,
                // unlike the iTunes Search API, which can list many matches for a term.
                break;
            }
        }
        result.addProperty("resultCount", results.size());
        result.add("results", results);
        return result;
    }

    /**
     * The stream of the channel on this port: silence at a radio's rate, with the playlist's
     * current title in each ICY metadata block when asked for; the title moves on every few
     * seconds from the moment of connecting.
     */
    private void stream(HttpExchange exchange, int port) throws IOException {
        JsonObject channel = null;
        for (JsonElement e : data.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("puerto").getAsString().equals(String.valueOf(port))) channel = e.getAsJsonObject();
        }
        if (channel == null) {
            send(exchange, 404, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        JsonArray playlist = channel.getAsJsonArray("playlist");
        long seconds = data.get("segundos_por_tema").getAsLong();
        long start = System.currentTimeMillis();
        OutputStream out = exchange.getResponseBody();
        try {
            for (long sent = 0; ; sent += METAINT) {
                long due = start + sent * 1000 / RATE;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                // The audio is all zero bytes rather than encoded frames, even though the type
                // says audio/mpeg, so nothing a real station would play reaches the listener.
                out.write(new byte[METAINT]);
                if (icy) {
                    long elapsed = (System.currentTimeMillis() - start) / 1000;
                    String title = playlist.get((int) (elapsed / seconds % playlist.size())).getAsString();
                    // A title is written into every metadata block, even when it has not changed,
                    // whereas ICY servers may send an empty block with a length byte of 0 between
                    // changes.
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                    block[0] = (byte) ((text.length + 15) / 16);
                    System.arraycopy(text, 0, block, 1, text.length);
                    out.write(block);
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    private static byte[] png(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json", String.valueOf(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
