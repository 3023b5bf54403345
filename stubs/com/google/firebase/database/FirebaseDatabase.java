// Stand-in for Firebase Realtime Database's FirebaseDatabase: one process-wide in-memory JSON-like tree
// (nested LinkedHashMap of String/Boolean/Long/Double), listeners called on the main looper,
// onDisconnect() writes run by goOffline(), transactions run under the tree's lock, and
// ".info/connected" (true until goOffline()).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    static final Gson GSON = new Gson();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // Guards the trees, the registrations, the pending onDisconnect writes and the push counter.
    private final Object lock = new Object();
    private final Map<String, Object> data = new LinkedHashMap<>();
    private final Map<String, Object> info = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Object[]> disconnectWrites = new ArrayList<>();
    private final List<String> deniedReads = new ArrayList<>();
    private final Random random = new Random();
    private long pushCounter;

    private FirebaseDatabase() {
        info.put("connected", Boolean.TRUE);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public void setPersistenceEnabled(boolean enabled) {
        // The tree lives in memory for the whole process; there is nothing to persist to.
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    /** Drops the (simulated) link: runs the recorded onDisconnect() writes, then ".info/connected" becomes false. */
    public void goOffline() {
        synchronized (lock) {
            List<Object[]> writes = new ArrayList<>(disconnectWrites);
            disconnectWrites.clear();
            for (Object[] w : writes)
                write((String) w[0], w[1]);
            write(".info/connected", Boolean.FALSE);
        }
    }

    /** Like security rules granting no read there: listeners at, above or below path get onCancelled. */
    public void denyReads(String path) {
        synchronized (lock) {
            deniedReads.add(normalize(path));
        }
    }

    // ---- used by DatabaseReference, Query, OnDisconnect ----

    void addDisconnectWrite(String path, Object tree) {
        synchronized (lock) {
            disconnectWrites.add(new Object[]{path, tree});
        }
    }

    String nextPushKey() {
        long now = System.currentTimeMillis();
        long count;
        synchronized (lock) {
            count = pushCounter++;
        }
        // 8 chars of time, 4 of a process counter (keeps keys of the same millisecond ordered and
        // distinct), 8 random ones. The alphabet is in ASCII order, so keys sort by creation time.
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 11; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt((int) (count % 64));
            count /= 64;
        }
        for (int i = 12; i < 20; i++)
            key[i] = PUSH_CHARS.charAt(random.nextInt(64));
        return new String(key);
    }

    /** Stores a tree (from toTree) at path, or deletes it for null, and tells the listeners whose view changed. */
    void write(String path, Object tree) {
        synchronized (lock) {
            List<String> segs = segments(path);
            Map<String, Object> top = ".info".equals(segs.get(0)) ? info : data;
            if (top == info)
                segs = segs.subList(1, segs.size());
            put(top, segs, 0, tree);
            for (Registration r : new ArrayList<>(registrations)) {
                if (r.single || !related(r.query.path, path))
                    continue;
                Object value = r.query.view(read(r.query.path));
                if (value == null ? r.last == null : value.equals(r.last))
                    continue;
                r.last = value;
                deliver(r, value);
            }
        }
    }

    void runTransaction(DatabaseReference ref, final Transaction.Handler handler) {
        final DataSnapshot snapshot;
        synchronized (lock) {
            Transaction.Result result = handler.doTransaction(new MutableData(read(ref.path)));
            write(ref.path, result.data.value);
            snapshot = new DataSnapshot(ref, read(ref.path));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, true, snapshot);
            }
        });
    }

    void addListener(Query query, final ValueEventListener listener, boolean single) {
        synchronized (lock) {
            for (String denied : deniedReads) {
                if (related(denied, query.path)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled(new DatabaseError());
                        }
                    });
                    return;
                }
            }
            Registration r = new Registration(query, listener, single);
            r.last = query.view(read(query.path));
            registrations.add(r);
            deliver(r, r.last);
        }
    }

    void removeListener(String path, ValueEventListener listener) {
        synchronized (lock) {
            for (Registration r : new ArrayList<>(registrations)) {
                if (r.listener == listener && r.query.path.equals(path)) {
                    r.active = false;
                    registrations.remove(r);
                }
            }
        }
    }

    // Posts one onDataChange to the main looper; it is skipped if the listener was removed meanwhile.
    private void deliver(final Registration r, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, r.query.path), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (r.single) {
                    synchronized (lock) {
                        if (!r.active)
                            return;
                        r.active = false;
                        registrations.remove(r);
                    }
                } else if (!r.active) {
                    return;
                }
                r.listener.onDataChange(snapshot);
            }
        });
    }

    /** An ordered copy of the value at path (null if absent). */
    Object read(String path) {
        synchronized (lock) {
            List<String> segs = segments(path);
            Object node;
            if (!segs.isEmpty() && ".info".equals(segs.get(0))) {
                node = info;
                segs = segs.subList(1, segs.size());
            } else {
                node = data;
            }
            node = walk(node, segs);
            if (node instanceof Map && ((Map<?, ?>) node).isEmpty())
                return null;
            return copy(node);
        }
    }

    // ---- tree helpers ----

    /** A tree value converted to valueType (e.g. String, Boolean, Long or a POJO), or null if there is none. */
    static <T> T convert(Object value, Class<T> valueType) {
        if (value == null)
            return null;
        return GSON.fromJson(GSON.toJsonTree(value), valueType);
    }

    /** Converts an app value (POJO, Map, String, Boolean, Number, null) to a tree of Map/String/Boolean/Long/Double. */
    static Object toTree(Object value) {
        return fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull())
            return null;
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                Object v = fromJson(entry.getValue());
                if (v != null)
                    map.put(entry.getKey(), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (e.isJsonArray()) {
            // Stored like the real database stores lists: a map keyed "0", "1", ...
            Map<String, Object> map = new LinkedHashMap<>();
            int i = 0;
            for (JsonElement item : e.getAsJsonArray()) {
                Object v = fromJson(item);
                if (v != null)
                    map.put(String.valueOf(i), v);
                i++;
            }
            return map.isEmpty() ? null : map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean();
        if (p.isString())
            return p.getAsString();
        Number n = p.getAsNumber();
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte)
            return n.longValue();
        double d = n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 9.0e15)
            return (long) d;
        return d;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, List<String> segs, int i, Object value) {
        String key = segs.get(i);
        if (i == segs.size() - 1) {
            if (value == null)
                node.remove(key);
            else
                node.put(key, copy(value));
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null)
                return;
            child = new LinkedHashMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, segs, i + 1, value);
        // Like the real database, a node left with no children disappears.
        if (((Map<?, ?>) child).isEmpty())
            node.remove(key);
    }

    static Object walk(Object node, List<String> segs) {
        for (String s : segs) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    /** Deep copy with map keys in the database's key order. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> src = (Map<String, Object>) value;
        List<String> keys = new ArrayList<>(src.keySet());
        Collections.sort(keys, KEY_ORDER);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys)
            out.put(k, copy(src.get(k)));
        return out;
    }

    /** Keys that are 32-bit integers first, numerically; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null)
                return ia.compareTo(ib);
            if (ia != null)
                return -1;
            if (ib != null)
                return 1;
            return a.compareTo(b);
        }
    };

    private static Integer asInt(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}"))
            return null;
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : Arrays.asList(path.split("/")))
            if (!s.isEmpty())
                out.add(s);
        return out;
    }

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String s : segments(path)) {
            if (sb.length() > 0)
                sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }

    // A change at one path concerns listeners at that path, above it and below it.
    private static boolean related(String a, String b) {
        return a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }
}
