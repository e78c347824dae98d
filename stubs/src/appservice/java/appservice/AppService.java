/*
 * Keeps one HTTPS server per JVM: start builds it on the first call, with a new RSA key pair and
 * the key store named by javax.net.ssl.trustStore, and resets it to the data file on every call,
 * so each test begins from the same data and empty records. Every request goes through handle,
 * which runs get or post by method while holding the instance lock that the test-facing methods
 * also take, and turns any exception into a 500 reply. Routes are whole-path regex matches tried
 * in order. A request whose encrypted_payload does not decrypt gets 400, and an unmatched path
 * gets 404.
 */
package appservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app service, which is not available here: a small working HTTPS server on
 * 127.0.0.1:443 for the app's host names (pointed here by -Djdk.net.hosts.file, trusted through
 * javax.net.ssl.trustStore). It serves the app configuration, campuses, tags and module pages of
 * stubs/appservice/data.json, keeps users, tags, check-ins, the activity log and push ids in
 * memory, decrypts every encrypted_payload with the private half of the key it publishes, and
 * prints one line for each change it makes. Its test-facing methods take and give JDK types only,
 * as it runs outside Robolectric's sandbox.
 */
public class AppService {

    private static final Path DATA_DIR = Paths.get("stubs", "appservice");
    private static AppService running;

    private final HttpsServer server;
    private final KeyPair keys;

    private JSONObject data;
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> assignedTags = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Map<String, String>> checkins = new ArrayList<>();
    private final List<Map<String, String>> activity = new ArrayList<>();
    private final Map<String, String> pushIds = new LinkedHashMap<>();
    private final List<String> textsSent = new ArrayList<>();
    private int nextUserId = 1;

    /**
     * Starts the service once in this JVM, or returns the one running, with its data as the data
     * file has it.
     */
    public static synchronized AppService start() throws Exception {
        if (running == null) {
            running = new AppService();
        }
        running.reset();
        return running;
    }

    private AppService() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(4096);
        keys = generator.generateKeyPair();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        System.out.println("appservice: listening on 127.0.0.1:443");
    }

    public synchronized void stop() {
        synchronized (AppService.class) {
            server.stop(0);
            running = null;
        }
    }

    /**
     * Back to the data file's data, with no users, check-ins, log entries or push ids.
     */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(DATA_DIR.resolve("data.json")), StandardCharsets.UTF_8));
        users.clear();
        assignedTags.clear();
        images.clear();
        checkins.clear();
        activity.clear();
        pushIds.clear();
        textsSent.clear();
    }

    // ---- what tests read and set ----

    /** A top-level entry of the data (info, modules, campuses, tags, pages, appKey) as JSON text. */
    public synchronized String data(String key) throws JSONException {
        return String.valueOf(data.get(key));
    }

    public synchronized void setData(String key, String json) throws JSONException {
        data.put(key, json.startsWith("[") ? new JSONArray(json) : json.startsWith("{") ? new JSONObject(json) : json);
        System.out.println("appservice: data " + key + " set");
    }

    /** A verified user of a device, as if it had created its profile and followed the link; returns its id. */
    public synchronized String addVerifiedUser(String identifier, String firstName, String lastName, String phone, String email) {
        Map<String, String> user = new LinkedHashMap<>();
        user.put("id", String.valueOf(nextUserId++));
        user.put("verified", "true");
        user.put("token", UUID.randomUUID().toString());
        user.put("identifier", identifier);
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("phone", phone);
        user.put("email", email);
        users.put(user.get("id"), user);
        System.out.println("appservice: user " + user.get("id") + " added, verified " + user);
        return user.get("id");
    }

    public synchronized List<Map<String, String>> users() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> user : users.values()) {
            copy.add(new LinkedHashMap<>(user));
        }
        return copy;
    }

    public synchronized byte[] image(String name) {
        return images.get(name);
    }

    public synchronized Set<String> assignedTags(String userId) {
        return new HashSet<>(assignedTags.getOrDefault(userId, new HashSet<String>()));
    }

    public synchronized List<Map<String, String>> checkins() {
        return new ArrayList<>(checkins);
    }

    public synchronized List<Map<String, String>> activity() {
        return new ArrayList<>(activity);
    }

    /** Registered push ids, each with the device identifier that sent it. */
    public synchronized Map<String, String> pushIds() {
        return new LinkedHashMap<>(pushIds);
    }

    /** The verification links "texted" so far, oldest first. */
    public synchronized List<String> textsSent() {
        return new ArrayList<>(textsSent);
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(Object json) {
        return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int status, String message) {
        return new Reply(status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host").replace(":443", "") + "/";
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = formFields(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                reply = exchange.getRequestMethod().equals("GET") ? get(base, path, query) : post(base, path, exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply get(String base, String path, Map<String, String> query) throws Exception {
        Matcher m;
        String appId = data.getString("appId");
        if ((m = match("api/setup/app/([^/]+)", path)) != null) {
            if (!m.group(1).equals(appId) || !data.getString("appKey").equals(query.get("api_key"))) {
                return status(403, "unknown app or key");
            }
            JSONObject configuration = new JSONObject();
            configuration.put("info", data.getJSONObject("info"));
            configuration.put("modules", data.getJSONArray("modules"));
            return new Reply(200, "application/json", configuration.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        }
        if ((m = match("api/setup/campuses/([^/]+)", path)) != null) {
            return json(new JSONObject().put("result", new JSONObject().put("items", data.getJSONArray("campuses"))));
        }
        if ((m = match("api/modulepage/([^/]+)", path)) != null) {
            JSONArray pages = data.getJSONObject("pages").optJSONArray(m.group(1));
            if (pages == null) {
                return status(404, "no such module page");
            }
            JSONArray urls = new JSONArray();
            for (int i = 0; i < pages.length(); i++) {
                urls.put(base + "api/modulepage/" + m.group(1) + "/" + i);
            }
            return json(new JSONObject().put("result", new JSONObject().put("items", urls)));
        }
        if ((m = match("api/modulepage/([^/]+)/(\\d+)", path)) != null) {
            JSONArray pages = data.getJSONObject("pages").optJSONArray(m.group(1));
            int page = Integer.parseInt(m.group(2));
            if (pages == null || page >= pages.length()) {
                return status(404, "no such page");
            }
            return new Reply(200, "text/html", pages.getString(page).getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("api/system/encrypt/key")) {
            String pem = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keys.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n";
            return new Reply(200, "text/plain", pem.getBytes(StandardCharsets.US_ASCII));
        }
        if ((m = match("api/user/identifier/([^/]+)", path)) != null) {
            Map<String, String> user = userWith("identifier", m.group(1));
            if (user == null || !user.get("verified").equals("true")) {
                return status(404, "no verified user for this device");
            }
            JSONObject reply = new JSONObject();
            for (String field : new String[]{"id", "first_name", "last_name", "phone", "email", "street_one", "postal_code"}) {
                reply.put(field, user.get(field) == null ? JSONObject.NULL : user.get(field));
            }
            JSONObject pictures = new JSONObject();
            pictures.putOpt("cover", user.get("cover"));
            pictures.putOpt("profile", user.get("profile"));
            return json(reply.put("pictures", pictures));
        }
        if ((m = match("api/users/verify/([^/]+)", path)) != null) {
            Map<String, String> user = userWith("token", m.group(1));
            if (user == null) {
                return status(404, "no such link");
            }
            user.put("verified", "true");
            System.out.println("appservice: user " + user.get("id") + " verified");
            return new Reply(200, "text/html", "<p>Your profile is verified.</p>".getBytes(StandardCharsets.UTF_8));
        }
        if ((m = match("api/image/([^/]+)", path)) != null) {
            byte[] image = images.get(m.group(1));
            Path file = DATA_DIR.resolve("images").resolve(m.group(1));
            if (image == null && Files.isRegularFile(file)) {
                image = Files.readAllBytes(file);
            }
            return image == null ? status(404, "no such image") : new Reply(200, m.group(1).endsWith(".png") ? "image/png" : "image/jpeg", image);
        }
        if ((m = match("api/tags/([^/]+)/([^/]+)/all", path)) != null) {
            Set<String> assigned = assignedTags.getOrDefault(m.group(2), new HashSet<String>());
            JSONArray tags = data.getJSONArray("tags");
            JSONArray items = new JSONArray();
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = new JSONObject(tags.getJSONObject(i).toString());
                items.put(tag.put("is_assigned", assigned.contains(tag.getString("id")) ? "1" : "0"));
            }
            return json(new JSONObject().put("items", items));
        }
        return status(404, "not found");
    }

    private Reply post(String base, String path, HttpExchange exchange) throws Exception {
        Matcher m;
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (contentType.startsWith("multipart/")) {
            readMultipart(exchange, contentType, fields, files);
        } else {
            fields = formFields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        if (path.equals("api/system/activity")) {
            activity.add(fields);
            System.out.println("appservice: activity logged " + fields);
            return status(200, "logged");
        }
        if ((m = match("api/push/(register|unregister)", path)) != null) {
            if (!data.getString("appKey").equals(fields.get("key")) || fields.get("reg_id") == null) {
                System.out.println("appservice: push " + m.group(1) + " refused");
                return status(403, "unknown key");
            }
            if (m.group(1).equals("register")) {
                pushIds.put(fields.get("reg_id"), String.valueOf(fields.get("identifier")));
            } else {
                pushIds.remove(fields.get("reg_id"));
            }
            System.out.println("appservice: push " + m.group(1) + " " + fields.get("reg_id"));
            return status(200, "ok");
        }
        if ((m = match("api/checkin/([^/]+)", path)) != null) {
            if (files.containsKey("file")) {
                String name = "checkin" + (checkins.size() + 1) + ".jpg";
                images.put(name, files.get("file"));
                fields.put("picture", name);
            }
            checkins.add(fields);
            System.out.println("appservice: check-in kept " + fields);
            return status(200, "checked in");
        }

        JSONObject payload = null;
        if (fields.containsKey("encrypted_payload")) {
            payload = decrypt(fields.get("encrypted_payload"));
            if (payload == null) {
                System.out.println("appservice: " + path + " refused, its payload does not decrypt");
                return status(400, "payload does not decrypt");
            }
        }
        if ((m = match("api/users/([^/]+)", path)) != null && payload != null) {
            Map<String, String> user = new LinkedHashMap<>();
            user.put("id", String.valueOf(nextUserId++));
            user.put("verified", "false");
            user.put("token", UUID.randomUUID().toString());
            updateUser(user, payload, files);
            users.put(user.get("id"), user);
            System.out.println("appservice: user " + user.get("id") + " created, unverified " + user);
            sendText(base, user);
            return json(new JSONObject().put("id", user.get("id")));
        }
        if ((m = match("api/users/([^/]+)/([^/]+)/verify", path)) != null) {
            Map<String, String> user = users.get(m.group(2));
            if (user == null) {
                return status(404, "no such user");
            }
            sendText(base, user);
            return status(200, "sent");
        }
        if ((m = match("api/users/([^/]+)/([^/]+)/edit", path)) != null && payload != null) {
            Map<String, String> user = users.get(m.group(2));
            if (user == null) {
                return status(404, "no such user");
            }
            updateUser(user, payload, files);
            System.out.println("appservice: user " + user.get("id") + " updated " + user);
            return status(200, "updated");
        }
        if ((m = match("api/users/([^/]+)/identifier/([^/]+)/delete", path)) != null) {
            Map<String, String> user = userWith("identifier", m.group(2));
            if (user == null) {
                return status(404, "no such user");
            }
            users.remove(user.get("id"));
            assignedTags.remove(user.get("id"));
            System.out.println("appservice: user " + user.get("id") + " deleted");
            return status(200, "deleted");
        }
        if ((m = match("api/tags/([^/]+)/([^/]+)/user/edit", path)) != null && payload != null) {
            JSONObject tag = null;
            JSONArray tags = data.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                if (tags.getJSONObject(i).getString("id").equals(m.group(2))) {
                    tag = tags.getJSONObject(i);
                }
            }
            String userId = payload.optString("end_user_id");
            if (tag == null || !users.containsKey(userId)) {
                return status(404, "no such tag or user");
            }
            if (!tag.optString("is_public").equals("1")) {
                System.out.println("appservice: tag " + m.group(2) + " refused, it is not public");
                return status(403, "tag is not public");
            }
            Set<String> assigned = assignedTags.computeIfAbsent(userId, k -> new HashSet<String>());
            if (payload.optBoolean("is_assigned")) {
                assigned.add(m.group(2));
            } else {
                assigned.remove(m.group(2));
            }
            System.out.println("appservice: user " + userId + " tags " + assigned);
            return status(200, "updated");
        }
        return status(404, "not found");
    }

    private void sendText(String base, Map<String, String> user) {
        String link = base + "api/users/verify/" + user.get("token");
        textsSent.add(link);
        System.out.println("appservice: verification text to " + user.get("phone") + ": " + link);
    }

    /**
     * Takes the profile's fields from the payload; a photo part replaces the photo, and a photo
     * flag that is false removes it.
     */
    private void updateUser(Map<String, String> user, JSONObject payload, Map<String, byte[]> files) {
        for (String field : new String[]{"first_name", "last_name", "phone", "email", "street_one", "postal_code", "identifier"}) {
            user.put(field, payload.isNull(field) ? null : payload.optString(field));
        }
        String[][] photos = {{"file", "profile", "profile_photo"}, {"file2", "cover", "cover_photo"}};
        for (String[] photo : photos) {
            if (files.containsKey(photo[0])) {
                String name = "user" + user.get("id") + "-" + photo[1] + "-" + UUID.randomUUID() + ".jpg";
                images.put(name, files.get(photo[0]));
                user.put(photo[1], name);
            } else if (!payload.optBoolean(photo[2])) {
                user.remove(photo[1]);
            }
        }
    }

    private Map<String, String> userWith(String field, String value) {
        for (Map<String, String> user : users.values()) {
            if (value.equals(user.get(field))) {
                return user;
            }
        }
        return null;
    }

    /** The payload's JSON, or null when it does not decrypt with this service's key. */
    private JSONObject decrypt(String payload) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(payload));
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> formFields(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void readMultipart(final HttpExchange exchange, final String contentType,
                                      Map<String, String> fields, Map<String, byte[]> files) throws Exception {
        final String length = exchange.getRequestHeaders().getFirst("Content-Length");
        FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return contentType;
            }

            @Deprecated
            public int getContentLength() {
                return length == null ? -1 : Integer.parseInt(length);
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        });
        while (items.hasNext()) {
            FileItemStream item = items.next();
            byte[] content = item.openStream().readAllBytes();
            if (item.isFormField()) {
                fields.put(item.getFieldName(), new String(content, StandardCharsets.UTF_8));
            } else {
                files.put(item.getFieldName(), content);
            }
        }
    }
}
