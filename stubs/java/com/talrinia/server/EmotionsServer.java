// Stand-in for the emotions backend server: a small in-memory replacement of the server the SDK
// talks to (image recognition, the mobile API, button actions and multicontent video uploads).
// It is seeded from a data folder (seed.json plus the pictures and videos beside it), keeps every
// change in memory, computes each answer from the request and what it holds, and serves the
// pictures and videos it holds under files/.
package com.talrinia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmotionsServer {

    private static final String RECOGNIZE = "apiMobile/v0/recognizeImage";
    private static final String API = "api_mobilev1/";
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final long LIFETIME_MS = 365 * DAY_MS;

    /** An emotion: a picture that, once recognized, plays a video (or one chosen by a code). */
    private static final class Emo {
        String permalink, collection, owner, name, image = "", video = "", hash;
        String status = "1", extrainfo, browserLink = "", wrapMode = "scale_fill", localSave = "1";
        boolean finalized, rotation, multi;
        long pictureSeq;
        final List<String> links = new ArrayList<>();
        final long created = System.currentTimeMillis();
    }

    /** A coded video of an emotion: its secure code picks this video instead of the emotion's. */
    private static final class Multi {
        String vid, emotion, code, config, video = "";
        final long created = System.currentTimeMillis();
    }

    private static final class Order {
        String id, email, printer = "";
        final List<String> files = new ArrayList<>();
        final long created = System.currentTimeMillis();
    }

    private record Upload(String filename, byte[] data) {}

    private record Answer(int status, String type, byte[] body) {}

    private static final class Req {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        boolean multipart;

        String f(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }
    }

    private final Map<String, String> collections = new LinkedHashMap<>(); // token -> security token
    private final Map<String, String> users = new LinkedHashMap<>(); // email -> password
    private final Map<String, Emo> emotions = new LinkedHashMap<>();
    private final Map<String, Multi> multis = new LinkedHashMap<>(); // by vid permalink
    private final Map<String, String> printers = new LinkedHashMap<>(); // id -> name
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> soldCodes = new HashSet<>();
    private final List<JSONObject> actions = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Map<String, String>> lastFields = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long seq;
    private HttpServer server;
    private ExecutorService pool;
    private int port;

    /** Seeds from dataDir/seed.json and the files it names beside it. */
    public EmotionsServer(File dataDir) {
        try {
            JSONObject seed = new JSONObject(new String(
                    Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8));
            JSONArray a = seed.optJSONArray("collections");
            for (int i = 0; a != null && i < a.length(); i++) {
                collections.put(a.getJSONObject(i).getString("token"), a.getJSONObject(i).getString("security_token"));
            }
            a = seed.optJSONArray("users");
            for (int i = 0; a != null && i < a.length(); i++) {
                users.put(a.getJSONObject(i).getString("email"), a.getJSONObject(i).getString("password"));
            }
            a = seed.optJSONArray("printers");
            for (int i = 0; a != null && i < a.length(); i++) {
                printers.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i).getString("name"));
            }
            a = seed.optJSONArray("emotions");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Emo e = new Emo();
                e.permalink = j.getString("permalink");
                e.collection = j.getString("collection");
                e.owner = j.optString("owner", "");
                e.name = j.optString("name", e.permalink);
                if (!j.optString("picture", "").isEmpty()) {
                    byte[] pic = seedFile(dataDir, j.getString("picture"));
                    e.image = "files/" + j.getString("picture");
                    e.hash = sha256(pic);
                    e.pictureSeq = ++seq;
                }
                if (!j.optString("video", "").isEmpty()) {
                    seedFile(dataDir, j.getString("video"));
                    e.video = "files/" + j.getString("video");
                }
                e.status = j.optString("status", "1");
                e.finalized = j.optBoolean("finalized", true);
                e.rotation = j.optBoolean("rotation", false);
                e.extrainfo = j.isNull("extrainfo") ? null : j.getString("extrainfo");
                e.browserLink = j.optString("browser_link_url", "");
                e.wrapMode = j.optString("video_wrap_mode", "scale_fill");
                e.localSave = j.optString("local_save", "1");
                JSONArray links = j.optJSONArray("hyperlinks");
                for (int k = 0; links != null && k < links.length(); k++) {
                    e.links.add(links.getString(k));
                }
                emotions.put(e.permalink, e);
                JSONArray ms = j.optJSONArray("multicontents");
                for (int k = 0; ms != null && k < ms.length(); k++) {
                    JSONObject mj = ms.getJSONObject(k);
                    Multi m = new Multi();
                    m.vid = mj.getString("vid_permalink");
                    m.emotion = e.permalink;
                    m.code = mj.getString("secure_code");
                    m.config = mj.optString("config_code", "");
                    if (!mj.optString("video", "").isEmpty()) {
                        seedFile(dataDir, mj.getString("video"));
                        m.video = "files/" + mj.getString("video");
                    }
                    multis.put(m.vid, m);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the seed data in " + dataDir + ": " + e.getMessage(), e);
        }
    }

    private byte[] seedFile(File dir, String name) throws IOException {
        byte[] data = Files.readAllBytes(new File(dir, name).toPath());
        files.put(name, data);
        return data;
    }

    /** Starts listening on 127.0.0.1; port 0 takes any free port. */
    public EmotionsServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "emotions-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        this.port = server.getAddress().getPort();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public String recognitionUrl() {
        return url() + RECOGNIZE;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** Text fields of the last POST to that path (e.g. "api_mobilev1/checkVideoCode"), or null. */
    public synchronized Map<String, String> lastFields(String path) {
        return lastFields.get(path.replaceFirst("^/+", ""));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = route(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
        } catch (Exception e) {
            answer = json(500, fail("Server error: " + e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", answer.type());
            ex.sendResponseHeaders(answer.status(), answer.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer.body());
            }
        } finally {
            ex.close();
        }
    }

    private Answer route(String method, String path, String contentType, byte[] body) {
        if (method.equals("GET")) {
            byte[] data = path.startsWith("files/") ? files.get(path.substring(6)) : null;
            return data == null ? json(404, fail("Not found: " + path)) : new Answer(200, mime(path), data);
        }
        if (!method.equals("POST")) {
            return json(405, fail("Method not allowed"));
        }
        Req r = parse(contentType, body);
        lastFields.put(path, Collections.unmodifiableMap(new LinkedHashMap<>(r.fields)));
        if (path.equals(RECOGNIZE)) {
            return r.multipart ? search(r) : connect(r);
        }
        if (path.equals("upload_video_multi_content")) {
            return json(200, uploadMultiContent(r));
        }
        if (path.equals(API + "notify_action_button")) {
            return notifyAction(r);
        }
        if (path.startsWith(API)) {
            return json(200, api(path.substring(API.length()), r));
        }
        return json(404, fail("Not found: " + path));
    }

    // ---------------------------------------------------------------- recognition

    private Answer connect(Req r) {
        if (!collections.containsKey(r.f("token"))) {
            return json(404, fail("Unknown collection token"));
        }
        return json(200, obj("error", "0"));
    }

    private Answer search(Req r) {
        String coll = r.f("collectionToken").isEmpty() ? r.f("token") : r.f("collectionToken");
        if (!collections.containsKey(coll)) {
            return json(403, fail("Unknown collection token"));
        }
        if (!collections.get(coll).equals(r.f("securityToken"))) {
            return json(403, fail("Invalid security token"));
        }
        Upload image = r.files.get("image");
        Emo e = image == null ? null : match(coll, image.data());
        JSONArray results = new JSONArray();
        if (e != null) {
            String code = r.f("target_code").isEmpty() ? r.f(e.permalink) : r.f("target_code");
            Multi m = null;
            for (Multi x : multisOf(e)) {
                if (!code.isEmpty() && x.code.equals(code)) {
                    m = x;
                }
            }
            String video = abs(m != null ? m.video : e.video);
            JSONArray contents = new JSONArray();
            if (!video.isEmpty()) {
                contents.put(obj("id", e.permalink + "-video", "type", "video", "video_url", video));
            }
            for (int i = 0; i < e.links.size(); i++) {
                contents.put(obj("id", e.permalink + "-link" + (i + 1), "type", "hyperlink", "url", e.links.get(i)));
            }
            JSONObject item = obj("uuid", e.permalink, "name", e.name, "content", obj("contents", contents));
            boolean owner = !r.f("userEmail").isEmpty() && r.f("userEmail").equals(e.owner);
            JSONObject pd = obj("eMotionId", e.permalink, "name", e.name, "image", abs(e.image), "video", video,
                    "video_wrap_mode", e.wrapMode, "local_save", e.localSave,
                    "extrainfo", e.extrainfo == null ? JSONObject.NULL : e.extrainfo,
                    "browser_link_url", e.browserLink,
                    "multicontent", e.multi || !multisOf(e).isEmpty() ? "1" : "0",
                    "multi_permalink", m == null ? "" : m.vid, "secure_code", m == null ? "" : m.code,
                    "multivideo", "0", "owner", owner ? 1 : 0, "last_code", m == null ? "" : code,
                    "imageGroupId", e.collection,
                    "createdAt", stamp(e.created), "expirationDate", stamp(e.created + LIFETIME_MS));
            results.put(obj("item", item, "product_data", pd));
        }
        return json(200, obj("results", results));
    }

    /** The collection's emotion whose picture has exactly these bytes (the latest stored wins). */
    private Emo match(String coll, byte[] data) {
        String hash = sha256(data);
        Emo best = null;
        for (Emo e : emotions.values()) {
            if (e.collection.equals(coll) && hash.equals(e.hash) && (best == null || e.pictureSeq > best.pictureSeq)) {
                best = e;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- api_mobilev1

    private JSONObject api(String name, Req r) {
        String coll = r.f("photo_collection");
        if (!collections.containsKey(coll) || !collections.get(coll).equals(r.f("securityToken"))) {
            return fail("Invalid security token");
        }
        String email = r.f("email");
        Upload upload = r.files.get("uploadedFile");
        Emo e = emotion(coll, r.f("permalink"));
        switch (name) {
            case "checkUserPassword":
                return r.f("password").equals(users.get(email)) ? ok("Login correct") : fail("Wrong email or password");
            case "registerNewUser":
                if (email.isEmpty() || r.f("password").isEmpty()) {
                    return fail("Email and password are required");
                }
                if (users.containsKey(email)) {
                    return fail("This email is already registered");
                }
                users.put(email, r.f("password"));
                return ok("User registered");
            case "changeUserPassword":
                if (!users.containsKey(email) || !users.get(email).equals(r.f("old_password"))) {
                    return fail("Wrong password");
                }
                if (r.f("new_password").isEmpty()) {
                    return fail("The new password is empty");
                }
                users.put(email, r.f("new_password"));
                return ok("Password changed");
            case "forgotPassword":
                return users.containsKey(email) ? ok("Password reset email sent to " + email) : fail("Unknown email");
            case "createBlankEmotion":
                return ok(newEmotion(coll, email, "").permalink);
            case "uploadImage":
                if (upload == null) {
                    return fail("No image uploaded");
                }
                if (e == null && emotions.containsKey(r.f("permalink"))) {
                    return fail("This emotion belongs to another collection");
                }
                if (e == null) {
                    e = newEmotion(coll, email, r.f("permalink"));
                }
                e.image = store(upload, ".jpg");
                e.hash = sha256(upload.data());
                e.pictureSeq = ++seq;
                return put(ok(e.permalink), "permalink", e.permalink, "image_url", abs(e.image));
            case "uploadVideo": {
                if (e == null) {
                    return fail("Emotion not found");
                }
                String video = media(r, "media_s3_url", ".mp4");
                if (video == null) {
                    return fail("No video uploaded");
                }
                e.video = video;
                return put(ok("Video uploaded"), "video_url", abs(video));
            }
            case "uploadSecureImage": {
                String image = media(r, "image_s3_url", ".jpg");
                if (image == null) {
                    return fail("No image uploaded");
                }
                e = newEmotion(coll, email, "");
                e.image = image;
                if (upload != null) {
                    e.hash = sha256(upload.data());
                    e.pictureSeq = ++seq;
                }
                Multi m = newMulti(e, "");
                return put(ok(m.code), "permalink", e.permalink, "config_code", m.config,
                        "image_url", abs(image), "content_permalink", m.vid);
            }
            case "uploadSecureVideo":
            case "changeSecuredContent": {
                Multi m = name.equals("changeSecuredContent") ? multi(coll, r.f("vid_permalink"))
                        : codedContent(coll, e, r.f("config_code"), r.f("video_code"));
                if (m == null) {
                    return fail("Coded content not found");
                }
                String video = media(r, "media_s3_url", ".mp4");
                if (video == null) {
                    return fail("No video uploaded");
                }
                m.video = video;
                return put(ok("Video uploaded"), "media_url", abs(video), "vid_permalink", m.vid);
            }
            case "recognizeImage": {
                if (upload == null) {
                    return fail("No image uploaded");
                }
                Emo found = match(coll, upload.data());
                return found == null ? fail("Image not recognized") : ok(found.permalink);
            }
            case "convertToMulticontent":
            case "deleteImage":
            case "changeImageStatus":
            case "getImageStatus":
            case "finalizeImage":
                return e == null ? fail("Emotion not found") : emotionChange(name, e, r);
            case "getUserEmotions": {
                StringBuilder list = new StringBuilder();
                for (Emo own : owned(coll, email)) {
                    list.append(own.permalink).append("--");
                    for (Multi m : multisOf(own)) {
                        list.append(m.vid).append("--");
                    }
                }
                return ok(list.toString());
            }
            case "getUserData":
                return userData(coll, email);
            case "rotateVideo": {
                Multi m = codedContent(coll, null, r.f("config_code"), "");
                Emo target = e != null ? e : m != null ? emotions.get(m.emotion) : null;
                if (target == null) {
                    return fail("Emotion not found");
                }
                target.rotation = !target.rotation;
                return put(ok("Video rotated"), "rotation", target.rotation);
            }
            case "checkVideoCode": {
                Multi m = null;
                for (Multi x : multis.values()) {
                    if (m == null && !r.f("video_code").isEmpty() && x.code.equals(r.f("video_code"))
                            && inCollection(x, coll) && (e == null || x.emotion.equals(e.permalink))) {
                        m = x;
                    }
                }
                if (m == null) {
                    return fail("Code not found");
                }
                return put(ok("Code accepted"), "vid_permalink", m.vid, "image_path", abs(imageOf(m)),
                        "video_path", abs(m.video), "emotion_permalink", m.emotion);
            }
            case "changeVideoCode": {
                Multi m = multi(coll, r.f("vid_permalink"));
                String code = r.f("new_code").trim();
                if (m == null) {
                    return fail("Coded content not found");
                }
                if (code.isEmpty()) {
                    return fail("The new code is empty");
                }
                if (!code.equals(m.code) && codeTaken(code)) {
                    return fail("This code is already in use");
                }
                m.code = code;
                return ok("Code changed");
            }
            case "deleteEmotion":
                if (multi(coll, r.f("permalink")) == null) {
                    return fail("Content not found");
                }
                multis.remove(r.f("permalink"));
                return ok("Content deleted");
            case "getPrinters": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> p : printers.entrySet()) {
                    list.put(obj("id", p.getKey(), "name", p.getValue()));
                }
                return put(ok(printers.size() + " printers"), "printers", list);
            }
            case "print_picture": {
                String printer = r.f("printer_id");
                if (!printers.containsKey(printer)) {
                    return fail("Printer not found");
                }
                if (upload == null) {
                    return fail("No picture uploaded");
                }
                Order o = newOrder(email);
                o.printer = printer;
                o.files.add(store(upload, ".jpg"));
                return put(ok("Picture sent to " + printers.get(printer)), "order_id", o.id,
                        "file_url", abs(o.files.get(0)));
            }
            case "createNewPrintOrder":
                return put(ok("Order created"), "order_id", newOrder(email).id);
            case "addFileToOrder": {
                Order o = orders.get(r.f("print_order_id"));
                if (o == null) {
                    return fail("Order not found");
                }
                if (upload == null) {
                    return fail("No file uploaded");
                }
                o.files.add(store(upload, ".jpg"));
                return put(ok("File added to order " + o.id), "file_url", abs(o.files.get(o.files.size() - 1)),
                        "files", o.files.size());
            }
            case "getUserPrintOrders": {
                JSONArray list = new JSONArray();
                for (Order o : orders.values()) {
                    if (o.email.equals(email)) {
                        JSONArray urls = new JSONArray();
                        o.files.forEach(f -> urls.put(abs(f)));
                        list.put(obj("order_id", o.id, "printer_id", o.printer, "created_at", date(o.created), "files", urls));
                    }
                }
                return obj("error", "0", "orders", list);
            }
            case "checkIdentifierCode":
                return codeOf(coll, r.f("target_code")) != null ? ok("Code found") : fail("Code not found");
            case "sell_picture": {
                String code = r.f("target_code");
                if (codeOf(coll, code) == null) {
                    return fail(code.isEmpty() ? "No code to sell" : "Code not found");
                }
                if (!soldCodes.add(code)) {
                    return fail("This code has already been sold");
                }
                return ok("Picture sold");
            }
            default:
                return fail("Unknown method " + name);
        }
    }

    private JSONObject emotionChange(String name, Emo e, Req r) {
        switch (name) {
            case "convertToMulticontent":
                e.multi = true;
                return ok("Emotion converted to multicontent");
            case "deleteImage":
                e.hash = null;
                e.image = "";
                return ok("Image deleted");
            case "changeImageStatus":
                e.status = r.f("status");
                return ok("Status changed to " + e.status);
            case "getImageStatus":
                return ok(e.status);
            default:
                e.finalized = true;
                return ok("Emotion finalized");
        }
    }

    private JSONObject userData(String coll, String email) {
        JSONArray list = new JSONArray();
        for (Emo e : owned(coll, email)) {
            list.put(obj("emotion_type", "emotion", "permalink", e.permalink, "image_url", abs(e.image),
                    "video_url", abs(e.video), "created_at", date(e.created), "timeleft", daysLeft(e.created)));
            for (Multi m : multisOf(e)) {
                list.put(obj("emotion_type", "coded_emotion", "vid_permalink", m.vid, "emotion_permalink", e.permalink,
                        "secure_code", m.code, "configuration_code", m.config, "image_url", abs(imageOf(m)),
                        "video_url", abs(m.video), "created_at", date(m.created), "timeleft", daysLeft(m.created),
                        "print_order_id", ""));
            }
        }
        return obj("error", "0", "user_emotions", list);
    }

    private Answer notifyAction(Req r) {
        Emo e = emotions.get(r.f("emotion_id"));
        if (e == null) {
            return json(404, obj("success", false, "message", "Emotion not found"));
        }
        actions.add(obj("email", r.f("email"), "emotion_id", e.permalink, "perform_action", r.f("perform_action")));
        return json(200, obj("success", true, "emotion_id", e.permalink, "perform_action", r.f("perform_action")));
    }

    private JSONObject uploadMultiContent(Req r) {
        String token = r.f("securityToken");
        if (!collections.containsValue(token)) {
            return obj("error", 1, "message", "Invalid security token");
        }
        Emo e = emotions.get(r.f("permalink"));
        if (e == null || !token.equals(collections.get(e.collection))) {
            return obj("error", 1, "message", "Emotion not found");
        }
        Upload upload = r.files.get("uploadedFile");
        if (upload == null) {
            return obj("error", 1, "message", "No video uploaded");
        }
        Multi m = newMulti(e, store(upload, ".mp4"));
        return obj("error", 0, "secure_code", m.code, "vid_url", abs(m.video), "vid_permalink", m.vid);
    }

    // ---------------------------------------------------------------- helpers on the data

    private Emo emotion(String coll, String permalink) {
        Emo e = emotions.get(permalink);
        return e != null && e.collection.equals(coll) ? e : null;
    }

    private Multi multi(String coll, String vid) {
        Multi m = multis.get(vid);
        return m != null && inCollection(m, coll) ? m : null;
    }

    private boolean inCollection(Multi m, String coll) {
        Emo e = emotions.get(m.emotion);
        return e != null && e.collection.equals(coll);
    }

    private List<Multi> multisOf(Emo e) {
        List<Multi> list = new ArrayList<>();
        for (Multi m : multis.values()) {
            if (m.emotion.equals(e.permalink)) {
                list.add(m);
            }
        }
        return list;
    }

    private List<Emo> owned(String coll, String email) {
        List<Emo> list = new ArrayList<>();
        for (Emo e : emotions.values()) {
            if (!email.isEmpty() && e.owner.equals(email) && e.collection.equals(coll)) {
                list.add(e);
            }
        }
        return list;
    }

    /** The multicontent with that config code, else with that secure code (of emotion e when given). */
    private Multi codedContent(String coll, Emo e, String config, String code) {
        for (int pass = 0; pass < 2; pass++) {
            String key = pass == 0 ? config : code;
            for (Multi m : multis.values()) {
                boolean hit = !key.isEmpty() && (pass == 0 ? m.config : m.code).equals(key);
                if (hit && inCollection(m, coll) && (e == null || m.emotion.equals(e.permalink))) {
                    return m;
                }
            }
        }
        return null;
    }

    private Multi codeOf(String coll, String code) {
        for (Multi m : multis.values()) {
            if (!code.isEmpty() && m.code.equals(code) && inCollection(m, coll)) {
                return m;
            }
        }
        return null;
    }

    private boolean codeTaken(String code) {
        for (Multi m : multis.values()) {
            if (m.code.equals(code) || m.config.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** A coded content shows the picture of its emotion. */
    private String imageOf(Multi m) {
        Emo e = emotions.get(m.emotion);
        return e == null ? "" : e.image;
    }

    private Emo newEmotion(String coll, String owner, String permalink) {
        Emo e = new Emo();
        e.permalink = permalink.isEmpty() ? newId("em-") : permalink;
        e.name = e.permalink;
        e.collection = coll;
        e.owner = owner;
        e.finalized = false;
        emotions.put(e.permalink, e);
        return e;
    }

    private Multi newMulti(Emo e, String video) {
        Multi m = new Multi();
        m.vid = newId("vid-");
        m.emotion = e.permalink;
        do {
            m.code = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        } while (codeTaken(m.code));
        do {
            m.config = "CFG" + randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        } while (codeTaken(m.config));
        m.video = video;
        multis.put(m.vid, m);
        return m;
    }

    private Order newOrder(String email) {
        Order o = new Order();
        o.id = newId("order-");
        o.email = email;
        orders.put(o.id, o);
        return o;
    }

    private String newId(String prefix) {
        String id;
        do {
            id = prefix + randomText("abcdefghijklmnopqrstuvwxyz0123456789", 8);
        } while (emotions.containsKey(id) || multis.containsKey(id) || orders.containsKey(id));
        return id;
    }

    private String randomText(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return s.toString();
    }

    /** Keeps an upload under a fresh name with the upload's extension; answers its relative path. */
    private String store(Upload u, String defaultExtension) {
        String ext = defaultExtension;
        String n = u.filename() == null ? "" : u.filename();
        int dot = n.lastIndexOf('.');
        if (dot >= 0 && n.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
            ext = n.substring(dot).toLowerCase();
        }
        String name = "up-" + (++seq) + "-" + randomText("abcdefghijklmnopqrstuvwxyz0123456789", 6) + ext;
        files.put(name, u.data());
        return "files/" + name;
    }

    /** The uploaded file (stored) or else the given URL field; null when neither was sent. */
    private String media(Req r, String urlField, String defaultExtension) {
        Upload u = r.files.get("uploadedFile");
        if (u != null) {
            return store(u, defaultExtension);
        }
        return r.f(urlField).isEmpty() ? null : r.f(urlField);
    }

    private String abs(String path) {
        return path == null || path.isEmpty() ? "" : path.startsWith("files/") ? url() + path : path;
    }

    // ---------------------------------------------------------------- small utilities

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String stamp(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private static int daysLeft(long created) {
        return (int) Math.max(0, (created + LIFETIME_MS - System.currentTimeMillis()) / DAY_MS);
    }

    private static String mime(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg"
                : p.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    private static JSONObject obj(Object... keyValues) {
        return put(new JSONObject(), keyValues);
    }

    private static JSONObject put(JSONObject o, Object... keyValues) {
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject ok(String message) {
        return obj("error", "0", "message", message);
    }

    private static JSONObject fail(String message) {
        return obj("error", "1", "message", message);
    }

    private static Answer json(int status, JSONObject body) {
        return new Answer(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- request bodies

    private static Req parse(String contentType, byte[] body) {
        Req r = new Req();
        Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/") && b.find()) {
            r.multipart = true;
            parseMultipart(body, b.group(1).trim(), r);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    r.fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return r;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) {
                start++;
            }
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0) {
                break;
            }
            if (headersEnd >= 0 && headersEnd + 4 <= next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
                if (name != null && filename != null) {
                    r.files.put(name, new Upload(filename, content));
                } else if (name != null) {
                    r.fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
