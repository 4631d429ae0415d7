// Stand-in for the app's back end (app-server.example, logbook-data.example, api.example, server.example):
// licence check (always refuses a key), data files, announcements, accounts, logbook and my-points sync.
// It answers from its own state, which starts from the sample files beside it. Tests: install(), get().
package gr.raltaren.ixsavel.backend;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backend {
    static final List<String> HOSTS = Arrays.asList("app-server.example", "logbook-data.example", "api.example", "server.example");
    private static volatile Backend state;

    /** A downloadable file: KIND map, poi or rythm; for a map NAME is its colour and MODE its area type. */
    public static class DataFile {
        public String kind, name, version, descr, mode, text;

        public DataFile(String kind, String name, String version, String descr, String mode, String text) {
            this.kind = kind; this.name = name; this.version = version; this.descr = descr; this.mode = mode; this.text = text;
        }
    }

    /** A logbook entry (date, animals) or a my point (title, subtype) of an owner: an account's e-mail or a UAID. */
    public static class Entry {
        public int id;
        public String owner, lat, lng, date, animals, title, subtype;

        String line() throws Exception {
            return id + ":" + (title == null ? fmt(lat) + ":" + fmt(lng) + ":" + date + ":" + animals
                    : URLEncoder.encode(title, "UTF-8") + ":" + fmt(lat) + ":" + fmt(lng) + ":" + subtype);
        }
    }

    public int newestVersion = 231101;
    public final Map<String, String> channels = new LinkedHashMap<>();  // id -> name
    public final Map<String, String> accounts = new LinkedHashMap<>();  // e-mail -> password
    public final Map<String, String> devices = new HashMap<>();         // UAID -> e-mail of the account it is logged in to
    public final Map<String, String> tokens = new HashMap<>();          // UAID -> push token
    public final Map<String, Integer> logUpd = new HashMap<>(), poiUpd = new HashMap<>(); // owner -> version of its entries
    public final List<Entry> logbook = new ArrayList<>(), myPois = new ArrayList<>();
    public final List<DataFile> files = new ArrayList<>();
    public final List<String> resets = new ArrayList<>();               // e-mails a password reset was sent to
    public final JSONArray announcements;
    public final NewsSite news;
    private int lastId, changes;

    /** Routes https to the stand-ins of this sandbox, from fresh state. */
    public static synchronized Backend install() {
        try {
            URL.setURLStreamHandlerFactory(new Https());
        } catch (Error alreadySet) {
            // set by an earlier install, maybe from another sandbox: it reads the hook below
        }
        System.getProperties().put(Https.HOOK, (Function<String, Object[]>) Backend::route);
        return reset();
    }

    public static Backend reset() {
        try {
            return state = new Backend();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Backend get() {
        return state;
    }

    Backend() throws Exception {
        news = new NewsSite();
        channels.put("attica", "Αττική");
        channels.put("alerts", "Έκτακτες ανακοινώσεις");
        DataFile map = null;
        for (String l : text("areas.txt").split("\n")) {
            String[] p = l.split(" ", 5);
            if (p[0].equals("map")) files.add(map = new DataFile("map", p[1], p[3], p[4], p[2], ""));
            if (p[0].equals("area")) map.text += "P^" + l.substring(5).replaceFirst("\\^", "^#" + map.name + "^") + "\n";
            if (p[0].equals("poly")) map.text += polygon(l.substring(5).trim().split(" +")) + "\n";
        }
        files.add(new DataFile("poi", "pois", "1", "Σημεία ενδιαφέροντος", "-", text("pois.sql")));
        files.add(new DataFile("rythm", "rythm", "1", "Ρυθμιστική απόφαση", "-", text("rythm.txt")));
        announcements = new JSONArray(text("announcements.json"));
        for (String l : text("accounts.txt").split("\n")) {
            String[] p = l.split(" ", 6);
            if (p[0].equals("account")) accounts.put(p[1], p[2]);
            if (p.length < 6) continue;
            Entry e = new Entry();
            e.id = ++lastId; e.owner = p[1]; e.lat = p[2]; e.lng = p[3];
            if (p[0].equals("log")) { e.date = p[4]; e.animals = p[5]; logbook.add(e); logUpd.put(e.owner, ++changes); }
            if (p[0].equals("poi")) { e.subtype = p[4]; e.title = p[5]; myPois.add(e); poiUpd.put(e.owner, ++changes); }
        }
    }

    /** A polygon line: each point as 7 digits longitude and 7 latitude (1/100000 degree, offset 5 and 14), then its box. */
    static String polygon(String[] points) {
        StringBuilder s = new StringBuilder();
        int lng1 = Integer.MAX_VALUE, lat1 = Integer.MAX_VALUE, lng2 = 0, lat2 = 0;
        for (String point : points) {
            String[] ll = point.split(",");
            int lat = (int) Math.round((Double.parseDouble(ll[0]) - 14) * 100000), lng = (int) Math.round((Double.parseDouble(ll[1]) - 5) * 100000);
            s.append(String.format("%07d%07d", lng, lat));
            lng1 = Math.min(lng1, lng); lat1 = Math.min(lat1, lat); lng2 = Math.max(lng2, lng); lat2 = Math.max(lat2, lat);
        }
        return s + String.format("%07d%07d%07d%07d", lng1, lat1, lng2, lat2);
    }

    /** A sample file beside this class, without its "#" comment lines. */
    static String text(String name) {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            StringBuilder s = new StringBuilder();
            for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                if (!l.startsWith("#")) s.append(l).append("\n");
            return s.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** As LogbookUpdater.formatLatLng: 13 characters with a dot. */
    static String fmt(String v) {
        return ((v.contains(".") ? v : v + ".") + "0000000000000").substring(0, 13);
    }

    static Object[] reply(int code, String body) {
        return new Object[]{code, body.getBytes(StandardCharsets.UTF_8)};
    }

    /** The hook: {code, body} for a URL, or null for a host nobody answers. */
    static Object[] route(String url) {
        try {
            URL u = new URL(url);
            Map<String, String> q = new HashMap<>();
            for (String kv : u.getQuery() == null ? new String[0] : u.getQuery().split("&"))
                if (!kv.isEmpty()) q.put(kv.split("=", 2)[0], kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], "UTF-8") : "");
            if (HOSTS.contains(u.getHost())) return state.serve(u.getPath(), q);
            if (u.getHost().equals(NewsSite.HOST)) return state.news.serve(u.getPath(), q);
            return null;
        } catch (Exception e) {
            return reply(500, e.toString());
        }
    }

    synchronized Object[] serve(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/data/check.php": return reply(200, check(q.get("v"), q.get("q"), q.get("u")));
            case "/news.php": return reply(200, announcements.toString());
            case "/data/set_token.php": tokens.put(q.get("d"), q.get("token")); return reply(200, "ok");
            case "/data/set_account.php": return reply(200, setAccount(q.get("name"), q.get("psw"), q.get("ins"), q.get("uaid")));
            case "/data/set_account_psw.php": {
                String account = devices.get(q.get("uaid"));
                if (account == null) return reply(200, "error:Η συσκευή δεν είναι συνδεδεμένη σε λογαριασμό.");
                accounts.put(account, q.get("psw"));
                return reply(200, "ok");
            }
            case "/data/reset_psw.php": {
                String e = q.get("e");
                if (!accounts.containsKey(e)) return reply(200, "Δεν βρέθηκε λογαριασμός με το e-mail " + e + ".");
                resets.add(e);
                return reply(200, "Στάλθηκαν οδηγίες για νέο κωδικό στο " + e + ".");
            }
            case "/data/send_art.php": {
                String[] d = q.get("date").split("-");
                int key = Integer.parseInt(q.get("mobid")) % 51 * ((Integer.parseInt(q.get("id")) + 1) % 52)
                        * (Integer.parseInt(d[2]) + Integer.parseInt(d[1]) + Integer.parseInt(d[0]) % 53);
                if (!q.get("key").equals("" + key)) return reply(200, "error:Λάθος κλειδί ελέγχου.");
                Entry e = entry(q.get("d"), q.get("lat"), q.get("lng"));
                e.date = q.get("date"); e.animals = q.get("v");
                return reply(200, change(logbook, logUpd, q.get("action"), q.get("id"), e));
            }
            case "/data/send_poi.php": {
                Entry e = entry(q.get("device"), q.get("lat"), q.get("lng"));
                e.title = q.get("title"); e.subtype = q.get("subtype");
                return reply(200, change(myPois, poiUpd, q.get("action"), q.get("id"), e));
            }
            case "/data/sync_art.php": return reply(200, sync(logbook, q.get("d")));
            case "/data/sync_poi.php": return reply(200, sync(myPois, q.get("d")));
        }
        if (path.startsWith("/data/zip/") && path.endsWith(".zip")) {
            String name = path.substring(10, path.length() - 4);
            String text = name.equals("empty") ? "" : null;
            for (DataFile f : files) if (f.name.equals(name)) text = f.text;
            if (text == null) return reply(404, "Not Found");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                z.putNextEntry(new ZipEntry(name + ".txt"));
                z.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return new Object[]{200, b.toByteArray()};
        }
        return reply(404, "Not Found");
    }

    String check(String version, String key, String uaid) {
        if (!"-".equals(key)) return "error:Ο κωδικός ενεργοποίησης δεν είναι έγκυρος.";
        StringBuilder s = new StringBuilder();
        if (Integer.parseInt(version) < newestVersion) s.append("update:Υπάρχει νέα έκδοση της εφαρμογής. Ενημερώστε την από το Play Store.\n");
        channels.forEach((id, name) -> s.append("channel=>").append(id).append("=>").append(name).append("\n"));
        String account = devices.get(uaid);
        if (account != null) s.append("accountUpd=>" + account + "=>" + poiUpd.getOrDefault(account, 0) + "#" + logUpd.getOrDefault(account, 0) + "\n");
        for (DataFile f : files) {
            int kb = Math.max(1, (f.text.getBytes(StandardCharsets.UTF_8).length + 1023) / 1024);
            s.append(String.join("=>", f.kind, f.name, f.version, f.descr, f.mode, "" + kb)).append("\n");
        }
        return s.toString();
    }

    String setAccount(String name, String psw, String ins, String uaid) {
        if (name.equals("-")) {
            devices.remove(uaid);
            return "ok";
        }
        String known = accounts.get(name);
        if (known == null && !"1".equals(ins)) return "warn:Δεν υπάρχει λογαριασμός με το e-mail " + name + ". Να δημιουργηθεί;";
        if (known == null) accounts.put(name, psw);
        else if (!known.equals(psw)) return "error:Λάθος κωδικός για τον λογαριασμό " + name + ".";
        devices.put(uaid, name);
        return "ok";
    }

    /** An entry of the device's account, or of the device when it is not logged in. */
    Entry entry(String uaid, String lat, String lng) {
        Entry e = new Entry();
        e.owner = devices.getOrDefault(uaid, uaid); e.lat = lat; e.lng = lng;
        return e;
    }

    /** Applies a device's NEW, UPD or DEL to its owner's entries; answers ok:ID:UPD or del:ID:UPD. */
    String change(List<Entry> list, Map<String, Integer> upd, String action, String id, Entry e) {
        Entry old = null;
        for (Entry x : list) if (x.owner.equals(e.owner) && id.equals("" + x.id)) old = x;
        if (action.equals("NEW")) e.id = ++lastId;
        else if (old == null && !action.equals("DEL")) return "error:Η εγγραφή " + id + " δεν βρέθηκε.";
        else e.id = Integer.parseInt(id);
        if (old != null) list.remove(old);
        if (!action.equals("DEL")) list.add(e);
        if (old != null || !action.equals("DEL")) upd.put(e.owner, ++changes);
        return (action.equals("DEL") ? "del:" : "ok:") + e.id + ":" + upd.getOrDefault(e.owner, 0);
    }

    String sync(List<Entry> list, String uaid) throws Exception {
        String owner = devices.getOrDefault(uaid, uaid);
        StringBuilder s = new StringBuilder("ok\n");
        for (Entry e : list) if (e.owner.equals(owner)) s.append(e.line()).append("\n");
        return s.toString();
    }
}
