/*
 * Stand-in for the app's API server (the real one can't be had). JDK only, one file.
 *
 * Run:   java stubs/server/ApiServer.java PORT        (prints the base URL, http://127.0.0.1:PORT/api/mobile/)
 * Tests: ApiServer s = ApiServer.start(0); ... s.port() ... s.stop();
 *
 * Serves /api/mobile/<path> on GET and POST (form-encoded body, query string), from state kept in
 * memory and seeded here: one demo account (DEMO_EMAIL / DEMO_PASSWORD), a dozen bins in Seoul with
 * tags and a Users tree, the account's settings and notification logs, and notifications of the
 * three types. Every call but v2/login needs the Token header that v2/login hands out.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request goes through handle, which merges the query string and, for POST, the form body
 * into one ordered multi-map, reads the Token header and calls route while holding this server's
 * lock, so endpoints and the synchronized checks isValidToken and unreadCount take turns on the
 * in-memory state. Route maps the token to an account, then dispatches to an endpoint, which
 * builds its reply from ordered maps that the nested Json writer turns into text; any exception
 * becomes a 500 reply. Each note listed by v2/getNotifications is recorded on the account, and
 * unread counts the notes not yet recorded.
 */
public class ApiServer {
    public static final String DEMO_EMAIL = "demo@example.com";
    public static final String DEMO_PASSWORD = "Demo1234!";
    public static final int DEMO_USER_IDX = 1001;
    public static final String PREFIX = "/api/mobile/";
    public static final String LOGIN_FAILED = "Incorrect User ID or password. Please try again.";
    public static final List<String> LANGUAGES = Arrays.asList("en", "ko", "ru", "es", "fr", "he", "ja", "ar", "zh_CN");
    public static final List<String> TYPES = Arrays.asList("servicing", "collection", "event");

    // ---------------------------------------------------------------- state (read by tests)

    public static class Account {
        public String email;
        public int userIdx;
        public String passwordSha;          // SHA-256 lowercase hex, as the app's Encryption.sha sends it
        public String pushToken = "";
        public Settings settings = new Settings();
        public final Set<Integer> listedNotifications = new HashSet<>();
    }

    public static class Settings {
        public String language = "en";
        public String zone = "Asia/Seoul";
        public int g2y = 60, y2r = 80;
        public boolean push = true;
        public boolean businessHoursDisabled = false;
        public String businessHours;        // 168 chars of '0'/'1', 24 per day
        public final List<LogType> logs = new ArrayList<>();
        public final List<String> sms = new ArrayList<>();
        public final List<String> email = new ArrayList<>();

        public LogType log(int idx) {
            for (LogType l : logs) if (l.idx == idx) return l;
            return null;
        }
    }

    public static class LogType {
        public int idx;
        public String type, name;
        public boolean push, sms, email;
        LogType(int idx, String type, String name, boolean push, boolean sms, boolean email) {
            this.idx = idx; this.type = type; this.name = name; this.push = push; this.sms = sms; this.email = email;
        }
    }

    public static class Bin {
        public int idx;
        public String serial, name, type, typeName, address;
        public double latitude, longitude;
        public int volume;
        public Instant lastCollection;
        public final List<String[]> tags = new ArrayList<>();   // {category, tag}
    }

    public static class Note {
        public int idx, clientIdx, logIdx;
        public String type;
        public Instant time;        // when it was raised (pretty_time)
        public Instant occur;       // null: no occur date
        public Instant solve;       // null: not resolved
    }

    public static class TreeNode {
        public int id;
        public String name;
        public final List<TreeNode> nodes = new ArrayList<>();
        TreeNode(int id, String name) { this.id = id; this.name = name; }
    }

    private final Account demo = new Account();
    private final List<Bin> bins = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<TreeNode> tree = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private ExecutorService pool;

    public Account account() { return demo; }
    public Settings settings() { return demo.settings; }
    public List<Bin> bins() { return bins; }
    public List<Note> notifications() { return notes; }
    public List<TreeNode> userTree() { return tree; }
    public synchronized boolean isValidToken(String token) { return token != null && tokens.containsKey(token); }
    public synchronized int unreadCount() { return unread(demo); }

    // ---------------------------------------------------------------- start / stop

    public ApiServer() { seed(Instant.now().truncatedTo(ChronoUnit.MINUTES)); }

    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext(PREFIX, s::handle);
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        System.out.println("demo account: " + DEMO_EMAIL + " / " + DEMO_PASSWORD);
    }

    // ---------------------------------------------------------------- seed data

    private void seed(Instant now) {
        demo.email = DEMO_EMAIL;
        demo.userIdx = DEMO_USER_IDX;
        demo.passwordSha = sha256(DEMO_PASSWORD);
        Settings st = demo.settings;
        StringBuilder hours = new StringBuilder();
        for (int d = 0; d < 7; d++)
            for (int h = 0; h < 24; h++)
                hours.append(d >= 1 && d <= 5 ? (h >= 8 && h < 18 ? '1' : '0') : (h >= 9 && h < 13 ? '1' : '0'));
        st.businessHours = hours.toString();
        Object[][] logs = {     // idx, type, name, push, sms, email
            {9, "servicing", "Sensor error", true, true, true},
            {10, "servicing", "Battery low", true, false, false},
            {11, "servicing", "Signal lost", false, false, false},
            {17, "servicing", "Door open", true, false, false},
            {19, "servicing", "Compactor jam", false, false, false},
            {18, "collection", "Bin full", true, true, true},
            {20, "collection", "Bin emptied", false, false, false},
            {21, "collection", "Collection missed", true, false, true},
            {23, "collection", "Collection late", false, false, false},
            {72, "collection", "Overflow", true, true, false},
            {31, "event", "Fire alarm", true, false, false},
            {32, "event", "High temperature", true, false, false},
            {33, "event", "Low temperature", false, false, false},
            {34, "event", "Bin tilted", false, false, false},
            {49, "event", "Bin moved", true, false, false},
            {50, "event", "Firmware updated", false, false, false},
            {64, "event", "Vandalism", false, false, false},
            {65, "event", "Lid blocked", false, false, false},
            {68, "event", "Sensor cleaned", false, false, false},
            {69, "event", "Power restored", false, false, false},
        };
        for (Object[] l : logs)
            st.logs.add(new LogType((Integer) l[0], (String) l[1], (String) l[2], (Boolean) l[3], (Boolean) l[4], (Boolean) l[5]));
        st.sms.add("+821055501234");
        st.email.add("demo@example.com");
        st.email.add("operations@example.com");

        String[][] teams = {{"North Team", "Kim Minjun", "Lee Seoyeon"}, {"South Team", "Park Jihoon", "Choi Yuna", "Jung Hana"},
                {"Night Shift", "Kang Dohyun", "Yoon Jiwoo"}};
        for (int t = 0; t < teams.length; t++) {
            TreeNode parent = new TreeNode(t + 1, teams[t][0]);
            for (int c = 1; c < teams[t].length; c++) parent.nodes.add(new TreeNode((t + 1) * 10 + c, teams[t][c]));
            tree.add(parent);
        }

        Object[][] b = {        // type, name, lat, lng, address, volume, waste, location, custom
            {"00001", "Guro Digital Complex Stn. Exit 2", 37.4852, 126.9015, "Guro-dong, Guro-gu, Seoul", 92, "General", "Guro-dong", "Priority"},
            {"00001", "Guro-gu Office Front", 37.4954, 126.8874, "Gurojungang-ro, Guro-gu, Seoul", 74, "Recyclables", "Guro-dong", null},
            {"00002", "Gasan Digital Stn. Exit 5", 37.4816, 126.8826, "Gasan-dong, Geumcheon-gu, Seoul", 35, "General", "Gasan-dong", "Night Route"},
            {"00001", "Gasan Fashion Street", 37.4775, 126.8868, "Gasan-dong, Geumcheon-gu, Seoul", 100, "Plastic", "Gasan-dong", "Priority"},
            {"00000", "Daerim Market Corner", 37.4927, 126.8952, "Daerim-dong, Yeongdeungpo-gu, Seoul", 45, "Food", "Daerim-dong", null},
            {"00002", "Sindorim Stn. Plaza", 37.5089, 126.8912, "Sindorim-dong, Guro-gu, Seoul", 63, "General", "Sindorim", "Event Area"},
            {"00001", "Guro Park Entrance", 37.4987, 126.8838, "Guro 5-dong, Guro-gu, Seoul", 12, "Recyclables", "Guro-dong", null},
            {"00002", "Namguro Stn. Exit 1", 37.4861, 126.8873, "Guro 4-dong, Guro-gu, Seoul", 81, "Food", "Guro-dong", "Night Route"},
            {"00001", "Doksan Bridge Stop", 37.4708, 126.8957, "Doksan-dong, Geumcheon-gu, Seoul", 58, "General", "Doksan-dong", null},
            {"00000", "Siheung Street Market", 37.4654, 126.9002, "Siheung-dong, Geumcheon-gu, Seoul", 70, "Food", "Doksan-dong", "Event Area"},
            {"00002", "Guro Digital Valley Tower", 37.4839, 126.8961, "Digital-ro, Guro-gu, Seoul", 88, "Plastic", "Guro-dong", null},
            {"00001", "Daerim Stn. Exit 8", 37.4930, 126.8950, "Daerim 3-dong, Yeongdeungpo-gu, Seoul", 60, "Recyclables", "Daerim-dong", "Priority"},
        };
        for (int i = 0; i < b.length; i++) {
            Bin bin = new Bin();
            bin.idx = 101 + i;
            bin.type = (String) b[i][0];
            bin.typeName = bin.type.equals("00001") ? "Solar Compactor" : bin.type.equals("00002") ? "Fill-Level Sensor" : "Unmonitored Bin";
            bin.serial = bin.type.equals("00000") ? null : String.format("SN-%s-%04d", bin.type.substring(3), 2301 + i * 7);
            bin.name = (String) b[i][1];
            bin.latitude = (Double) b[i][2];
            bin.longitude = (Double) b[i][3];
            bin.address = (String) b[i][4];
            bin.volume = (Integer) b[i][5];
            bin.lastCollection = now.minus(3 + i * 9L, ChronoUnit.HOURS).minus(i * 13L, ChronoUnit.MINUTES);
            bin.tags.add(new String[]{"Product Type", bin.typeName});
            bin.tags.add(new String[]{"Waste Type", (String) b[i][6]});
            bin.tags.add(new String[]{"Location", (String) b[i][7]});
            if (b[i][8] != null) bin.tags.add(new String[]{"Custom", (String) b[i][8]});
            // Each bin belongs to one member of the Users tree; the filter matches by category + name,
            // so both the team and the member are tags of the bin.
            TreeNode team = tree.get(i % tree.size());
            TreeNode member = team.nodes.get((i / tree.size()) % team.nodes.size());
            bin.tags.add(new String[]{"Users", team.name});
            bin.tags.add(new String[]{"Users", member.name});
            bins.add(bin);
        }

        int n = 48;
        for (int i = 0; i < n; i++) {        // i = 0 is the newest
            LogType log = st.logs.get((i * 7) % st.logs.size());
            Note note = new Note();
            note.idx = 5000 + n - i;
            note.logIdx = log.idx;
            note.type = log.type;
            note.clientIdx = bins.get((i * 5) % bins.size()).idx;
            note.time = now.minus(i * 95L + 20, ChronoUnit.MINUTES);
            boolean noOccur = log.type.equals("event") ? i % 2 == 1 : i % 9 == 4;
            if (!noOccur) {
                note.occur = note.time;
                if (i % 3 != 0) note.solve = note.time.plus(35, ChronoUnit.MINUTES);
            }
            notes.add(note);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static class Reply {
        final int status; final String type; final String body;
        Reply(int status, String type, String body) { this.status = status; this.type = type; this.body = body; }
    }

    private static Reply json(int status, Object value) { return new Reply(status, "application/json; charset=utf-8", Json.write(value)); }
    private static Reply ok(Object value) { return json(200, value); }
    private static Reply error(int status, String message) { return json(status, map("message", message)); }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            if (!method.equals("GET") && !method.equals("POST")) {
                reply = error(405, "Method not allowed");
            } else {
                Map<String, List<String>> p = new LinkedHashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                if (method.equals("POST"))
                    parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
                String token = ex.getRequestHeaders().getFirst("Token");
                synchronized (this) {
                    reply = route(path, p, token);
                }
            }
        } catch (Exception e) {
            reply = error(500, "Server error: " + e);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String first(Map<String, List<String>> p, String key) {
        List<String> v = p.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private Reply route(String path, Map<String, List<String>> p, String token) {
        if (path.equals("v2/login")) return login(p);
        Account a = token == null ? null : tokens.get(token);
        switch (path) {
            case "logout": case "v2/getSettings": case "getTimezone": case "setSettings": case "getClients":
            case "getClient": case "v2/getNotifications": case "getUnreadNoti": case "v2/callRoutingAPI":
                if (a == null) return error(401, "Invalid or expired token. Please log in again.");
                break;
            default:
                return error(404, "Unknown API path: " + path);
        }
        switch (path) {
            case "logout": tokens.remove(token); a.pushToken = ""; return ok(map("success", true));
            case "v2/getSettings": return getSettings(a);
            case "getTimezone": return getTimezone(a);
            case "setSettings": return setSettings(a, p);
            case "getClients": return getClients(p);
            case "getClient": return getClient(p);
            case "v2/getNotifications": return getNotifications(a, p);
            case "getUnreadNoti": return new Reply(200, "text/plain; charset=utf-8", String.valueOf(unread(a)));
            default: return routing(p);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private Reply login(Map<String, List<String>> p) {
        String email = first(p, "email"), passwd = first(p, "passwd");
        if (email == null || passwd == null || !email.trim().equalsIgnoreCase(demo.email)
                || !passwd.trim().equalsIgnoreCase(demo.passwordSha))
            return error(400, LOGIN_FAILED);
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        tokens.put(token, demo);
        String push = first(p, "pushToken");
        if (push != null) demo.pushToken = push;
        return ok(map("success", true, "authToken", token, "userIdx", demo.userIdx));
    }

    private Reply getSettings(Account a) {
        Settings s = a.settings;
        List<Object> logs = new ArrayList<>();
        for (LogType l : s.logs)
            logs.add(map("idx", l.idx, "notify_type", l.type, "pretty_log", l.name,
                    "push_checked", l.push, "sms_checked", l.sms, "email_checked", l.email));
        return ok(map(
                "default", map("language", s.language, "zone", s.zone, "g2y_percent", s.g2y, "y2r_percent", s.y2r,
                        "push_noti_enabled", s.push ? 1 : 0,
                        "business_hours", map("disabled", s.businessHoursDisabled, "set", s.businessHours)),
                "notification", map("all_type", logs, "sms_list", new ArrayList<>(s.sms), "email_list", new ArrayList<>(s.email))));
    }

    private static final List<String> REGIONS = Arrays.asList("Africa", "America", "Asia", "Atlantic", "Australia", "Europe", "Indian", "Pacific");

    private Reply getTimezone(Account a) {
        Set<String> ids = new TreeSet<>();
        for (String id : TimeZone.getAvailableIDs())
            if (id.contains("/") && REGIONS.contains(id.substring(0, id.indexOf('/')))) ids.add(id);
        ids.add(a.settings.zone);
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.comparingInt((String id) -> TimeZone.getTimeZone(id).getRawOffset()).thenComparing(id -> id));
        List<Object> list = new ArrayList<>();
        for (String id : sorted) {
            int min = TimeZone.getTimeZone(id).getRawOffset() / 60000;
            String form = String.format("(GMT%s%02d:%02d) %s", min < 0 ? "-" : "+", Math.abs(min) / 60, Math.abs(min) % 60, id);
            list.add(map("form", form, "name", id));
        }
        return ok(map("timezones", list));
    }

    private static final List<String> SETTING_KEYS = Arrays.asList("password", "threshold", "timezone", "language",
            "emailAdd", "emailDel", "smsNumberAdd", "smsNumberDel", "notifyEmailAdd", "notifyEmailDel",
            "notifySmsAdd", "notifySmsDel", "notifyPushAdd", "notifyPushDel", "isPush", "businessHours", "businessHoursDisabled");

    /** Checks every key first and applies nothing when one is wrong; answers a JSON array on success. */
    private Reply setSettings(Account a, Map<String, List<String>> p) {
        Settings s = a.settings;
        List<Runnable> changes = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : p.entrySet()) {
            String key = e.getKey();
            List<String> values = e.getValue();
            if (key.equals("userIdx")) continue;
            if (!SETTING_KEYS.contains(key)) return error(400, "Unknown setting: " + key);
            if (key.equals("threshold")) {
                if (values.size() != 2) return error(400, "threshold needs two values");
                int t1 = toInt(values.get(0), -1), t2 = toInt(values.get(1), -1);
                if (t1 < 0 || t2 < 0 || t1 > 100 || t2 > 100 || t1 == t2) return error(400, "Bad threshold: " + values);
                changes.add(() -> { s.g2y = Math.min(t1, t2); s.y2r = Math.max(t1, t2); });
                continue;
            }
            for (String raw : values) {
                String v = raw.trim();
                switch (key) {
                    case "password":
                        if (raw.isEmpty()) return error(400, "Empty password");
                        changes.add(() -> a.passwordSha = sha256(raw));
                        break;
                    case "timezone":
                        if (!ZoneId.getAvailableZoneIds().contains(v) && !Arrays.asList(TimeZone.getAvailableIDs()).contains(v))
                            return error(400, "Unknown time zone: " + v);
                        changes.add(() -> s.zone = v);
                        break;
                    case "language":
                        if (!LANGUAGES.contains(v)) return error(400, "Unknown language: " + v);
                        changes.add(() -> s.language = v);
                        break;
                    case "emailAdd": case "emailDel":
                        if (!v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "Bad e-mail address: " + v);
                        changes.add(listChange(s.email, v, key.endsWith("Add")));
                        break;
                    case "smsNumberAdd": case "smsNumberDel":
                        if (!v.matches("\\+?[0-9][0-9 \\-]{3,24}")) return error(400, "Bad phone number: " + v);
                        changes.add(listChange(s.sms, v, key.endsWith("Add")));
                        break;
                    case "notifyEmailAdd": case "notifyEmailDel": case "notifySmsAdd": case "notifySmsDel":
                    case "notifyPushAdd": case "notifyPushDel": {
                        LogType log = s.log(toInt(v, -1));
                        if (log == null) return error(400, "Unknown log idx: " + v);
                        boolean on = key.endsWith("Add");
                        if (key.startsWith("notifyEmail")) changes.add(() -> log.email = on);
                        else if (key.startsWith("notifySms")) changes.add(() -> log.sms = on);
                        else changes.add(() -> log.push = on);
                        break;
                    }
                    case "isPush": case "businessHoursDisabled": {
                        Boolean flag = toFlag(v);
                        if (flag == null) return error(400, "Bad value for " + key + ": " + v);
                        if (key.equals("isPush")) changes.add(() -> s.push = flag);
                        else changes.add(() -> s.businessHoursDisabled = flag);
                        break;
                    }
                    case "businessHours":
                        if (!v.matches("[01]{168}")) return error(400, "businessHours needs 168 characters of 0 and 1");
                        changes.add(() -> s.businessHours = v);
                        break;
                }
            }
        }
        if (changes.isEmpty()) return error(400, "No setting given");
        for (Runnable r : changes) r.run();
        return ok(new ArrayList<>());
    }

    private static Runnable listChange(List<String> list, String v, boolean add) {
        return () -> { if (add) { if (!list.contains(v)) list.add(v); } else list.remove(v); };
    }

    private static Boolean toFlag(String v) {
        if (v.equals("1") || v.equalsIgnoreCase("true")) return true;
        if (v.equals("0") || v.equalsIgnoreCase("false")) return false;
        return null;
    }

    private static int toInt(String v, int fallback) {
        try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return fallback; }
    }

    private ZoneId zone(Map<String, List<String>> p) {
        String z = first(p, "timezone");
        try { if (z != null && !z.isEmpty()) return ZoneId.of(z); } catch (RuntimeException ignored) { }
        try { return ZoneId.of(demo.settings.zone); } catch (RuntimeException e) { return ZoneOffset.UTC; }
    }

    private static String fmt(Instant t, ZoneId zone) {
        return t == null ? "" : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone).format(t);
    }

    private Map<String, Object> binJson(Bin b, ZoneId zone, boolean withTags) {
        Map<String, Object> m = map("client_idx", b.idx, "serial", b.serial, "client_desc", b.name, "client_type", b.type,
                "client_type_name", b.typeName, "latitude", b.latitude, "longitude", b.longitude, "address", b.address,
                "volume", b.volume, "last_collection", fmt(b.lastCollection, zone));
        if (withTags) {
            List<Object> tags = new ArrayList<>();
            for (String[] t : b.tags) tags.add(map("category", t[0], "tag", t[1]));
            m.put("parse_tag", tags);
        }
        return m;
    }

    private Reply getClients(Map<String, List<String>> p) {
        ZoneId zone = zone(p);
        List<Bin> list = new ArrayList<>(bins);
        if ("true".equalsIgnoreCase(first(p, "isSort")) || "1".equals(first(p, "isSort")))
            list.sort(Comparator.comparingInt((Bin b) -> -b.volume).thenComparingInt(b -> b.idx));
        List<Object> clients = new ArrayList<>();
        for (Bin b : list) clients.add(binJson(b, zone, true));
        // user_tags: each category's distinct tags in order of first use; "Users" has no datas (its tags come from user_tree)
        List<Object> userTags = new ArrayList<>();
        for (String cat : Arrays.asList("Product Type", "Waste Type", "Location", "Custom")) {
            Set<String> datas = new LinkedHashSet<>();
            for (Bin b : bins) for (String[] t : b.tags) if (t[0].equals(cat)) datas.add(t[1]);
            userTags.add(map("category", cat, "datas", new ArrayList<>(datas)));
        }
        userTags.add(map("category", "Users"));
        List<Object> userTree = new ArrayList<>();
        for (TreeNode t : tree) {
            List<Object> nodes = new ArrayList<>();
            for (TreeNode c : t.nodes) nodes.add(map("id", c.id, "name", c.name));
            userTree.add(map("id", t.id, "name", t.name, "nodes", nodes));
        }
        return ok(map("clients", clients, "user_tags", userTags, "user_tree", userTree));
    }

    private Reply getClient(Map<String, List<String>> p) {
        String v = first(p, "clientIdx");
        int idx = v == null ? -1 : toInt(v, -1);
        if (idx < 0) return error(400, "clientIdx missing or not a number");
        for (Bin b : bins)
            if (b.idx == idx) return ok(map("clients", Collections.singletonList(binJson(b, zone(p), false))));
        return error(404, "No client " + idx);
    }

    private Reply getNotifications(Account a, Map<String, List<String>> p) {
        List<String> types = new ArrayList<>();
        for (String key : Arrays.asList("notifyType[]", "notifyType"))
            if (p.get(key) != null) types.addAll(p.get(key));
        int page = toInt(Objects.toString(first(p, "page"), "1"), Integer.MIN_VALUE);
        int limit = toInt(Objects.toString(first(p, "limit"), "20"), Integer.MIN_VALUE);
        if (page == Integer.MIN_VALUE || limit == Integer.MIN_VALUE) return error(400, "page and limit must be numbers");
        if (limit <= 0) limit = 20;
        int from = (Math.max(page, 1) - 1) * limit;          // pages count from 1; page <= 1 is the first page
        ZoneId zone = zone(p);
        List<Note> list = new ArrayList<>();
        for (Note n : notes) if (types.isEmpty() || types.contains(n.type)) list.add(n);
        list.sort(Comparator.comparing((Note n) -> n.time).reversed().thenComparing(n -> -n.idx));
        List<Object> out = new ArrayList<>();
        DateTimeFormatter raw = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
        for (int i = from; i < Math.min(list.size(), from + limit); i++) {
            Note n = list.get(i);
            a.listedNotifications.add(n.idx);
            LogType log = a.settings.log(n.logIdx);
            String desc = "";
            for (Bin b : bins) if (b.idx == n.clientIdx) desc = b.name;
            out.add(map("idx", n.idx, "client_idx", n.clientIdx, "notify_type", n.type, "client_desc", desc,
                    "pretty_log", log == null ? "" : log.name,
                    "occur_date", n.occur == null ? null : raw.format(n.occur),
                    "solve_date", n.solve == null ? null : raw.format(n.solve),
                    "pretty_occur_date", fmt(n.occur, zone), "pretty_solve_date", fmt(n.solve, zone),
                    "pretty_time", fmt(n.time, zone)));
        }
        return ok(out);
    }

    private int unread(Account a) {
        int count = 0;
        for (Note n : notes) if (!a.listedNotifications.contains(n.idx)) count++;
        return count;
    }

    /** markers: [{latitude, longitude} start, {clientIdx, latitude, longitude}, ...]; visits the nearest bin next. */
    private Reply routing(Map<String, List<String>> p) {
        Object parsed;
        try { parsed = Json.parse(Objects.toString(first(p, "markers"), "")); }
        catch (RuntimeException e) { return error(400, "markers is not JSON: " + e.getMessage()); }
        if (!(parsed instanceof List) || ((List<?>) parsed).isEmpty()) return error(400, "markers must be a non-empty array");
        List<double[]> stops = new ArrayList<>();          // {lat, lng, clientIdx}
        double[] here = null;
        Set<Integer> seen = new HashSet<>();
        for (Object o : (List<?>) parsed) {
            if (!(o instanceof Map)) return error(400, "each marker must be an object");
            Map<?, ?> m = (Map<?, ?>) o;
            if (!(m.get("latitude") instanceof Double) || !(m.get("longitude") instanceof Double))
                return error(400, "each marker needs numeric latitude and longitude");
            double lat = (Double) m.get("latitude"), lng = (Double) m.get("longitude");
            if (here == null) { here = new double[]{lat, lng}; continue; }
            if (!(m.get("clientIdx") instanceof Double)) return error(400, "bin markers need a numeric clientIdx");
            int idx = ((Double) m.get("clientIdx")).intValue();
            boolean known = false;
            for (Bin b : bins) known |= b.idx == idx;
            if (known && seen.add(idx)) stops.add(new double[]{lat, lng, idx});
        }
        if (stops.isEmpty()) return ok(map("result", false));
        List<Object> waypoints = new ArrayList<>(), polyline = new ArrayList<>();
        polyline.add(Arrays.asList(here[0], here[1]));
        while (!stops.isEmpty()) {
            double[] next = stops.get(0);
            for (double[] s : stops) if (distance(here, s) < distance(here, next)) next = s;
            stops.remove(next);
            waypoints.add(Arrays.asList(next[0], next[1], (int) next[2]));
            polyline.add(Arrays.asList(next[0], next[1]));
            here = next;
        }
        return ok(map("result", true, "data", map("waypoints", waypoints, "polyline_points", polyline)));
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---------------------------------------------------------------- helpers

    public static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Minimal JSON: write maps, lists, strings, numbers, booleans, null; parse the same (numbers come back as Double). */
    static final class Json {
        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null || v instanceof Boolean || v instanceof Integer || v instanceof Long) {
                sb.append(v);
            } else if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                sb.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
            } else if (v instanceof Map) {
                sb.append('{');
                boolean firstItem = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!firstItem) sb.append(',');
                    firstItem = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int i = 0; i < ((List<?>) v).size(); i++) {
                    if (i > 0) sb.append(',');
                    write(((List<?>) v).get(i), sb);
                }
                sb.append(']');
            } else {
                sb.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.skip();
            if (p.pos != text.length()) throw p.fail("trailing text");
            return v;
        }

        private final String s;
        private int pos;

        private Json(String s) { this.s = s; }

        private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        private RuntimeException fail(String what) { return new IllegalArgumentException(what + " at " + pos); }

        private boolean eat(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; }
            return false;
        }

        private Object value() {
            skip();
            if (pos >= s.length()) throw fail("unexpected end");
            char c = s.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    skip();
                    Object k = value();
                    if (!(k instanceof String)) throw fail("key expected");
                    if (!eat(':')) throw fail("':' expected");
                    m.put((String) k, value());
                } while (eat(','));
                if (!eat('}')) throw fail("'}' expected");
                return m;
            }
            if (c == '[') {
                pos++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw fail("']' expected");
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < s.length() && s.charAt(pos) != '"') {
                    char ch = s.charAt(pos++);
                    if (ch == '\\' && pos < s.length()) {
                        char e = s.charAt(pos++);
                        if (e == 'u' && pos + 4 <= s.length()) { ch = (char) Integer.parseInt(s.substring(pos, pos + 4), 16); pos += 4; }
                        else ch = e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e;
                    }
                    sb.append(ch);
                }
                if (pos >= s.length()) throw fail("unterminated string");
                pos++;
                return sb.toString();
            }
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, pos)) { pos += word.length(); return word.equals("null") ? null : word.equals("true"); }
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            try { return Double.parseDouble(s.substring(start, pos)); }
            catch (NumberFormatException e) { pos = start; throw fail("bad value"); }
        }
    }
}
