/*
 * Stand-in for the app's server: the API behind APIConstants.MAIN_ENDPOINT, the photo upload and
 * photo delete hosts and the image host behind APIConstants.imageRetrieveURL. It listens on
 * 127.0.0.1 only, keeps its data in memory while it runs and writes SMS codes to its log
 * ("SMS to <number>: <code>" on stdout) instead of sending them.
 *
 * Requests: POST, form field "j" = DataEncryption.encrypt(<JSON>); the endpoint is the last path
 * segment, so any base path works. Replies: DataEncryption.encrypt({"code": "...", "result": ...}).
 * The photo upload (last segment "uploadfile", multipart "file" + "userid") and the photo delete
 * ("deleteimage", form field "filename") answer plain JSON; a GET of "<userId>-<n>.jpg" under any
 * path returns an uploaded photo.
 */
package net.dalrolix.world.numberbook.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Post classes offered by getclassification: id, English name, Arabic name. */
    private static final String[][] CLASSES = {
            {"1", "Jobs", "وظائف"}, {"2", "Services", "خدمات"}, {"3", "For sale", "للبيع"},
            {"4", "Wanted", "مطلوب"}, {"5", "Other", "أخرى"}};
    /** Endpoints whose request carries "token"; a token no user holds is answered 4000. */
    private static final Set<String> WITH_TOKEN = Set.of("manualsearch4", "contactsearch4", "searchbyname",
            "newupgradeuser", "upgradeuser", "updateprofile", "verifycode", "resendcode", "verifyupdatedcode",
            "resendupdatedcode", "updatephoto2", "getclassification", "postmsg", "getposts3", "getpost",
            "updatepost", "delpost", "addlike", "dellike", "addcomment", "getcmnts", "delcomment");
    private static final int MAX_SMS_PER_HOUR = 5;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static class Pending { String code, phone; JsonObject fields; }

    static class User {
        int id;
        String phone, phoneAsSent, countryId, code, token, advPhone;
        String fullName, jobTitle, gender, company, email, address, description, photoStr;
        String packType = "1";
        List<LocalDateTime> smsTimes = new ArrayList<>();
        Pending upgrade, phoneChange;
    }

    static class Post {
        int id, userId;
        Integer classifId;
        String msgText, countryId, city, langId, sendDate, effDate;
        Set<Integer> likes = new LinkedHashSet<>();
    }

    static class Comment { int id, postId, userId; String msgText, sendDate; }

    private final int port;
    private HttpServer http;
    private ExecutorService executor;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<String> sms = new ArrayList<>();
    private int nextUserId = 1001, nextPostId = 1, nextCommentId = 1;

    public StubServer(int port) { this.port = port; }

    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    /** The SMS lines written so far, "SMS to <number>: <code>", oldest first. */
    public synchronized List<String> getSentSms() { return new ArrayList<>(sms); }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stub server listening on " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.replaceAll("/+$", "");
            name = name.substring(name.lastIndexOf('/') + 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET")) {
                byte[] photo;
                synchronized (this) { photo = photos.get(name); }
                if (photo == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", photo);
                return;
            }
            if (name.equals("uploadfile") || name.equals("deleteimage")) {
                JsonObject reply;
                synchronized (this) {
                    reply = name.equals("uploadfile")
                            ? upload(ex.getRequestHeaders().getFirst("Content-Type"), body)
                            : deletePhoto(parseForm(body).get("filename"));
                }
                System.out.println("[stub-server] " + name + " -> " + reply.get("code").getAsString());
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String j = parseForm(body).get("j");
            if (j == null) {
                send(ex, 400, "text/plain", "Missing j".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Base64 has no spaces: a "+" that arrived unencoded was decoded to a space.
            JsonObject req = JsonParser.parseString(DataEncryption.decrypt(j.replace(' ', '+'))).getAsJsonObject();
            JsonObject reply;
            synchronized (this) { reply = dispatch(name, req); }
            if (reply == null) {
                send(ex, 404, "text/plain", "Unknown endpoint".getBytes(StandardCharsets.UTF_8));
                return;
            }
            System.out.println("[stub-server] " + name + " -> " + reply.get("code").getAsString());
            send(ex, 200, "text/plain; charset=utf-8",
                    DataEncryption.encrypt(gson.toJson(reply)).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.out.println("[stub-server] connection closed: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    private static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private JsonObject dispatch(String name, JsonObject req) {
        User me = null;
        if (WITH_TOKEN.contains(name)) {
            me = byToken(str(req, "token"));
            // getcmnts and getpost are read by Gson as a list / an object: keep that shape.
            if (me == null) return reply("4000", name.equals("getcmnts") ? new JsonArray()
                    : name.equals("getpost") ? new JsonObject() : "No session");
        }
        switch (name) {
            case "loguserphone2": return logUserPhone(req);
            case "verifyphonelogin": return resendLoginCode(req);
            case "verifyphonecode2": return checkLoginCode(req);
            case "validateprofiledata2": return completeProfile(req);
            case "manualsearch4": case "contactsearch4": return searchNumber(me, req);
            case "searchbyname": return searchName(req);
            case "newupgradeuser": return newUpgrade(me, req);
            case "upgradeuser": return upgrade(me, req);
            case "verifycode": return verifyPending(me, req, true);
            case "resendcode": return resendPending(me, true);
            case "updateprofile": return updateProfile(me, req);
            case "verifyupdatedcode": return verifyPending(me, req, false);
            case "resendupdatedcode": return resendPending(me, false);
            case "updatephoto2":
                me.photoStr = str(req, "photoStr").isEmpty() ? null : str(req, "photoStr");
                return reply("200", "Photos updated");
            case "getclassification": return classifications();
            case "postmsg": return makePost(me, req);
            case "getposts3": return getPosts(me, req);
            case "getpost": return getPost(me, req);
            case "updatepost": return updatePost(me, req);
            case "delpost": return deletePost(me, req);
            case "addlike": case "dellike": return like(me, req, name.equals("addlike"));
            case "addcomment": return addComment(me, req);
            case "getcmnts": return getComments(req);
            case "delcomment": return deleteComment(me, req);
            default: return null;
        }
    }

    // ---- sign-in ----

    private JsonObject logUserPhone(JsonObject req) {
        String raw = str(req, "phoneNo").trim(), phone = digits(raw);
        if (phone.length() < 9) return reply("4001", res("Msg", "Invalid phone number"));
        User u = users.values().stream().filter(x -> x.phone.equals(phone)).findFirst().orElse(null);
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.phone = phone;
            u.phoneAsSent = raw;
            u.countryId = str(req, "countryId").isEmpty() ? null : str(req, "countryId");
            users.put(u.id, u);
        }
        u.code = sendSms(u, u.phoneAsSent);
        return reply("200", res("userId", String.valueOf(u.id)));
    }

    private JsonObject resendLoginCode(JsonObject req) {
        User u = byId(str(req, "userId"));
        if (u == null) return reply("4001", res("Msg", "Send SMS Fail"));
        LocalDateTime next = nextTrial(u);
        if (next != null) {
            JsonObject r = res("Msg", "User get all trying times");
            r.getAsJsonObject("res").addProperty("Next trial", next.format(TIME));
            return reply("4002", r);
        }
        u.code = sendSms(u, u.phoneAsSent);
        return reply("200", res("Msg", "Code sent"));
    }

    private JsonObject checkLoginCode(JsonObject req) {
        String code = str(req, "code");
        if (str(req, "userId").isEmpty() || code.isEmpty()) return reply("4001", res("Msg", "Missing userId or code"));
        User u = byId(str(req, "userId"));
        if (u == null) return reply("4004", res("Msg", "Unknown user"));
        if (u.code == null || !u.code.equals(code)) return reply("4003", res("Msg", "Wrong code"));
        u.code = null;
        u.token = newToken();
        if (u.fullName == null) return reply("201", res("new", "1"));
        JsonObject p = new JsonObject();
        p.addProperty("fullName", u.fullName);
        p.addProperty("address", u.address);
        p.addProperty("gender", u.gender);
        p.addProperty("email", u.email);
        p.addProperty("jobTitle", u.jobTitle);
        p.addProperty("company", u.company);
        p.addProperty("description", u.description);
        JsonObject r = new JsonObject();
        r.add("res", p);
        return reply("200", r);
    }

    private JsonObject completeProfile(JsonObject req) {
        User u = byId(str(req, "userId"));
        if (u == null || u.token == null) return reply("4001", res("Msg", "Verify your number first"));
        u.fullName = str(req, "fullName").trim();
        u.jobTitle = str(req, "jobTitle");
        u.gender = str(req, "gender");
        u.company = str(req, "company");
        u.email = str(req, "email");
        u.address = str(req, "address");
        u.description = str(req, "description");
        JsonObject p = new JsonObject();
        p.addProperty("token", u.token);
        p.addProperty("pckgType", u.packType);
        p.addProperty("photoStr", u.photoStr);
        JsonObject r = new JsonObject();
        r.add("res", p);
        return reply("200", r);
    }

    // ---- search ----

    private JsonObject searchNumber(User me, JsonObject req) {
        // A number typed without its dial code gets the countryKey sent with it.
        String typed = digits(str(req, "phoneNo")), key = digits(str(req, "countryKey"));
        String phone = key.isEmpty() || typed.startsWith(key) ? typed : key + typed.replaceFirst("^0+", "");
        String check = "1".equals(me.packType) ? "F" : "T";
        User found = phone.length() < 9 ? null : users.values().stream()
                .filter(u -> u.fullName != null && (last9(u.phone).equals(last9(phone))
                        || (u.advPhone != null && last9(u.advPhone).equals(last9(phone)))))
                .findFirst().orElse(null);
        // The number as stored: the login number, or the advertised one when that one matched.
        String fullPhone = found == null ? phone
                : last9(found.phone).equals(last9(phone)) ? found.phone : found.advPhone;
        JsonObject r = new JsonObject();
        if (found == null) {
            r.add("contResult", new JsonArray());
            r.addProperty("fullPhone", fullPhone);
        } else if (!"1".equals(found.packType)) {
            r.addProperty("packType", found.packType);
            JsonArray names = new JsonArray();
            names.add(found.fullName);
            r.add("contName", names);
            r.addProperty("userId", String.valueOf(found.id));
            r.addProperty("fullPhone", fullPhone);
            r.addProperty("photoStr", found.photoStr);
            r.addProperty("advEmail", found.email);
            r.addProperty("jobTitle", found.jobTitle);
            r.addProperty("advGender", found.gender);
            r.addProperty("address", found.address);
            r.addProperty("company", found.company);
            r.addProperty("description", found.description);
            r.addProperty("phoneCountry", found.countryId);
            r.addProperty("netName", "");
            r.addProperty("check", check);
        } else {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", found.fullName);
            entry.addProperty("check", check);
            entry.addProperty("phoneCountry", found.countryId);
            entry.addProperty("netName", "");
            JsonArray list = new JsonArray();
            list.add(entry);
            r.add("contResult", list);
            r.addProperty("fullPhone", fullPhone);
        }
        return reply("200", r);
    }

    private JsonObject searchName(JsonObject req) {
        String query = (req.has("contName") ? str(req, "contName") : str(req, "name")).trim().toLowerCase();
        if (query.isEmpty()) return reply("4001", "Enter a name");
        JsonArray rows = new JsonArray();
        for (User u : users.values()) {
            if (u.fullName != null && u.fullName.toLowerCase().contains(query)) {
                JsonObject row = new JsonObject();
                row.addProperty("contName", u.fullName);
                row.addProperty("phoneNo", u.phone);
                rows.add(row);
            }
        }
        return reply("200", rows);
    }

    // ---- packages and the older premium screens ----

    private JsonObject newUpgrade(User me, JsonObject req) {
        String pack = str(req, "packType");
        if (!Set.of("2", "3", "4").contains(pack)) return reply("4001", "Unknown package");
        me.packType = pack;
        return reply("200", "Package " + pack + " recorded");
    }

    private JsonObject upgrade(User me, JsonObject req) {
        String phone = digits(str(req, "phoneNo"));
        if (str(req, "contName").trim().isEmpty() || phone.length() < 9) return reply("4001", "Name and number are required");
        me.upgrade = new Pending();
        me.upgrade.fields = req;
        me.upgrade.phone = phone;
        me.upgrade.code = sendSms(me, phone);
        return reply("200", "Verification code sent");
    }

    private JsonObject updateProfile(User me, JsonObject req) {
        if (!str(req, "contName").trim().isEmpty()) me.fullName = str(req, "contName").trim();
        me.jobTitle = str(req, "jobTitle");
        me.email = str(req, "advEmail");
        me.gender = str(req, "advGender");
        String phone = digits(str(req, "phoneNo"));
        if (phone.length() >= 9 && !phone.equals(me.advPhone != null ? me.advPhone : me.phone)) {
            me.phoneChange = new Pending();
            me.phoneChange.phone = phone;
            me.phoneChange.code = sendSms(me, phone);
            return reply("200", "Profile updated, verification code sent to the new number");
        }
        return reply("200", "Profile updated");
    }

    private JsonObject verifyPending(User me, JsonObject req, boolean upgrade) {
        Pending p = upgrade ? me.upgrade : me.phoneChange;
        if (p == null) return reply("4001", "No pending request");
        if (!p.code.equals(str(req, "code"))) return reply("4003", "Wrong code");
        if (upgrade) {
            me.upgrade = null;
            if (!str(p.fields, "packType").isEmpty()) me.packType = str(p.fields, "packType");
            me.fullName = str(p.fields, "contName").trim();
            me.jobTitle = str(p.fields, "jobTitle");
            me.email = str(p.fields, "advEmail");
            me.gender = str(p.fields, "advGender");
        } else {
            me.phoneChange = null;
        }
        me.advPhone = p.phone;
        return reply("200", "Verified");
    }

    private JsonObject resendPending(User me, boolean upgrade) {
        Pending p = upgrade ? me.upgrade : me.phoneChange;
        if (p == null) return reply("4001", "No pending request");
        if (nextTrial(me) != null) return reply("4000", "Number of trials exceeded");
        p.code = sendSms(me, p.phone);
        return reply("200", "Code sent");
    }

    // ---- photos ----

    private JsonObject upload(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) return reply("4001", "Not multipart");
        byte[] delim = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\""), filePattern = Pattern.compile("filename=\"([^\"]*)\"");
        for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
            int start = pos + delim.length + 2, next = indexOf(body, delim, start), hdrEnd = indexOf(body, crlf2, start);
            if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            Matcher nameMatch = namePattern.matcher(headers), fileMatch = filePattern.matcher(headers);
            if (nameMatch.find() && nameMatch.group(1).equals("file") && fileMatch.find()) {
                String file = fileMatch.group(1).replaceAll(".*[/\\\\]", "");
                if (!file.matches("[A-Za-z0-9._-]+")) return reply("4001", "Bad file name");
                photos.put(file, Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2)));
                return reply("200", file);
            }
            pos = next;
        }
        return reply("4001", "No file");
    }

    private JsonObject deletePhoto(String file) {
        return file != null && photos.remove(file) != null ? reply("200", "Photo deleted") : reply("4001", "Photo not found");
    }

    // ---- social ----

    private JsonObject classifications() {
        JsonArray list = new JsonArray();
        for (String[] c : CLASSES) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Integer.parseInt(c[0]));
            o.addProperty("englishName", c[1]);
            o.addProperty("arabicName", c[2]);
            list.add(o);
        }
        return reply("200", list);
    }

    private JsonObject makePost(User me, JsonObject req) {
        if (str(req, "msgText").trim().isEmpty()) return reply("4001", "Empty post");
        Post p = new Post();
        p.id = nextPostId++;
        p.userId = me.id;
        p.msgText = str(req, "msgText");
        p.classifId = intOrNull(str(req, "classifId"));
        p.countryId = str(req, "countryId");
        p.city = str(req, "city");
        p.langId = str(req, "langId");
        p.sendDate = LocalDateTime.now().format(TIME);
        p.effDate = LocalDateTime.now().toLocalDate().toString();
        posts.put(p.id, p);
        JsonObject r = new JsonObject();
        r.addProperty("dbId", p.id);
        return reply("200", r);
    }

    private JsonObject getPosts(User me, JsonObject req) {
        String user = str(req, "userId"), country = str(req, "countryId"), city = str(req, "city"), cls = str(req, "classifId");
        List<Post> list = new ArrayList<>(posts.values());
        JsonArray rows = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            Post p = list.get(i);
            if ((user.isEmpty() || user.equals(String.valueOf(p.userId)))
                    && (country.isEmpty() || country.equalsIgnoreCase(p.countryId))
                    && (city.isEmpty() || city.equalsIgnoreCase(p.city))
                    && (cls.isEmpty() || cls.equals(String.valueOf(p.classifId)))) rows.add(postJson(p, me));
        }
        return reply("200", rows);
    }

    private JsonObject getPost(User me, JsonObject req) {
        Post p = posts.get(intOrNull(str(req, "msgId")));
        return p == null ? reply("4001", new JsonObject()) : reply("200", postJson(p, me));
    }

    private JsonObject updatePost(User me, JsonObject req) {
        Post p = posts.get(intOrNull(str(req, "msgId")));
        if (p == null) return reply("4001", "Post not found");
        if (p.userId != me.id) return reply("4001", "Not your post");
        if (str(req, "msgText").trim().isEmpty()) return reply("4001", "Empty post");
        p.msgText = str(req, "msgText");
        if (req.has("classifId")) p.classifId = intOrNull(str(req, "classifId"));
        if (req.has("countryId")) p.countryId = str(req, "countryId");
        if (req.has("city")) p.city = str(req, "city");
        return reply("200", "Post updated");
    }

    private JsonObject deletePost(User me, JsonObject req) {
        Post p = posts.get(intOrNull(str(req, "msgId")));
        if (p == null) return reply("4001", "Post not found");
        if (p.userId != me.id) return reply("4001", "Not your post");
        posts.remove(p.id);
        comments.values().removeIf(c -> c.postId == p.id);
        return reply("200", "Post deleted");
    }

    private JsonObject like(User me, JsonObject req, boolean add) {
        Post p = posts.get(intOrNull(str(req, "msgId")));
        if (p == null) return reply("4001", "Post not found");
        if (add) p.likes.add(me.id); else p.likes.remove(me.id);
        return reply("200", p.likes.size());
    }

    private JsonObject addComment(User me, JsonObject req) {
        Post p = posts.get(intOrNull(str(req, "msgId")));
        if (p == null) return reply("4001", "Post not found");
        if (str(req, "cmntText").trim().isEmpty()) return reply("4001", "Empty comment");
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.postId = p.id;
        c.userId = me.id;
        c.msgText = str(req, "cmntText");
        c.sendDate = LocalDateTime.now().format(TIME);
        comments.put(c.id, c);
        JsonObject r = new JsonObject();
        r.addProperty("dbId", c.id);
        return reply("200", r);
    }

    private JsonObject getComments(JsonObject req) {
        Integer postId = intOrNull(str(req, "msgId"));
        JsonArray rows = new JsonArray();
        for (Comment c : comments.values()) {
            if (postId != null && c.postId == postId) {
                JsonObject o = new JsonObject();
                o.addProperty("dbId", c.id);
                o.addProperty("userId", String.valueOf(c.userId));
                o.addProperty("fullName", users.get(c.userId).fullName);
                o.addProperty("msgText", c.msgText);
                o.addProperty("sendDate", c.sendDate);
                rows.add(o);
            }
        }
        return reply(posts.containsKey(postId) ? "200" : "4001", rows);
    }

    private JsonObject deleteComment(User me, JsonObject req) {
        Comment c = comments.get(intOrNull(str(req, "cmntId")));
        if (c == null) return reply("4001", "Comment not found");
        if (c.userId != me.id) return reply("4001", "Not your comment");
        comments.remove(c.id);
        return reply("200", "Comment deleted");
    }

    private JsonObject postJson(Post p, User viewer) {
        User author = users.get(p.userId);
        JsonObject o = new JsonObject();
        o.addProperty("dbId", p.id);
        o.addProperty("userId", p.userId);
        if (author.fullName != null) o.addProperty("fullName", author.fullName);
        o.addProperty("mobileNo", author.phone);
        o.addProperty("msgText", p.msgText);
        o.addProperty("sendDate", p.sendDate);
        o.addProperty("effDate", p.effDate);
        o.addProperty("classifId", p.classifId);
        o.addProperty("countryId", p.countryId);
        o.addProperty("city", p.city);
        o.addProperty("lickCnts", p.likes.size());
        o.addProperty("cmntCnt", comments.values().stream().filter(c -> c.postId == p.id).count());
        o.addProperty("userLikeFlag", p.likes.contains(viewer.id) ? "T" : "F");
        return o;
    }

    // ---- helpers ----

    private String sendSms(User u, String number) {
        String code = String.format("%04d", random.nextInt(10000));
        u.smsTimes.add(LocalDateTime.now());
        String line = "SMS to " + number + ": " + code;
        sms.add(line);
        System.out.println(line);
        return code;
    }

    /** When the user may have a code sent again, or null if now. */
    private static LocalDateTime nextTrial(User u) {
        u.smsTimes.removeIf(t -> t.isBefore(LocalDateTime.now().minusHours(1)));
        return u.smsTimes.size() < MAX_SMS_PER_HOUR ? null : u.smsTimes.get(0).plusHours(1);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte x : bytes) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    private User byToken(String token) {
        return token.isEmpty() ? null : users.values().stream().filter(u -> token.equals(u.token)).findFirst().orElse(null);
    }

    private User byId(String id) { return users.get(intOrNull(id)); }

    private JsonObject reply(String code, Object result) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.add("result", result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result));
        return o;
    }

    private static JsonObject res(String key, String value) {
        JsonObject inner = new JsonObject();
        inner.addProperty(key, value);
        JsonObject o = new JsonObject();
        o.add("res", inner);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Integer intOrNull(String s) {
        try { return Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static String digits(String s) { return s.replaceAll("\\D", ""); }

    private static String last9(String phone) { return phone.substring(Math.max(0, phone.length() - 9)); }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int k = 0; k < pat.length; k++) if (data[i + k] != pat[k]) continue outer;
            return i;
        }
        return -1;
    }
}
