// Stand-in for Firebase Realtime Database (not served): an in-memory JSON tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the whole tree in memory, optionally seeded from the JSON file named by the
 * firebase.database.seed system property, with no server, persistence or offline cache.
 */
public class FirebaseDatabase {
    /** As the database maps objects: public getters, setters and fields; keys with no property are ignored. */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static FirebaseDatabase instance;
    private static long lastPushId;

    /** The tree: nested maps, lists and leaves; replaced (copy on write) along the written path. */
    private Object root;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase(String seedFile) {
        if (seedFile != null) {
            try {
                root = normalise(mapper.readValue(new File(seedFile), Object.class));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase(System.getProperty("firebase.database.seed"));
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /**
     * Empty in this stub, since nothing is ever offline; Firebase reconnects here.
     */
    public void goOnline() {
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) node = childOf(node, key);
        return node;
    }

    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, normalise(value));
        for (Registration r : registrations) {
            if (related(r.query.path, path)) deliverIfRegistered(r);
        }
    }

    void listen(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        deliverIfRegistered(r);
    }

    void unlisten(List<String> path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(path));
    }

    private void deliverIfRegistered(Registration r) {
        post(() -> {
            // Only onDataChange is ever called: with no security rules, onCancelled never fires,
            // unlike Firebase, which calls it when a read is denied.
            if (registrations.contains(r)) r.listener.onDataChange(r.query.snapshot());
        });
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static synchronized String pushKey() {
        lastPushId = Math.max(System.currentTimeMillis() * 10000, lastPushId + 1);
        return String.format(Locale.ROOT, "-%017d", lastPushId);
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    static Object childOf(Object node, String key) {
        if (node instanceof Map) return ((Map<?, ?>) node).get(key);
        if (node instanceof List && key.matches("\\d{1,9}")) {
            List<?> list = (List<?>) node;
            int i = Integer.parseInt(key);
            return i < list.size() ? list.get(i) : null;
        }
        return null;
    }

    /** Returns node with value set at path[i..]; null values remove, and empty maps collapse to null. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) node) : new LinkedHashMap<>();
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    static Object normalise(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return number((Number) value);
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalise(e.getValue());
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(normalise(o));
            return list.isEmpty() ? null : list;
        }
        // Objects are mapped by Jackson, so Firebase's @PropertyName and @Exclude annotations are
        // ignored on write.
        return normalise(mapper.convertValue(value, Object.class));
    }

    /** A class with no property is refused, as the database does. */
    static <T> T toObject(Object value, Class<T> type) {
        if (value instanceof Map && !type.isInstance(value) && mapper.getDeserializationConfig()
                .introspect(mapper.constructType(type)).findProperties().isEmpty()) {
            throw new DatabaseException("No properties to serialize found on class " + type.getName());
        }
        return mapper.convertValue(value, type);
    }

    private static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
    }

    /** Key order: keys that are 32-bit integers first, numerically; then the rest as strings. */
    static int compareKeys(String a, String b) {
        boolean ia = a.matches("-?(0|[1-9]\\d{0,8})"), ib = b.matches("-?(0|[1-9]\\d{0,8})");
        if (ia && ib) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        if (ia != ib) return ia ? -1 : 1;
        return a.compareTo(b);
    }

    /** Value order: null, false, true, numbers, strings, then maps and lists (equal to each other). */
    static int compareValues(Object a, Object b) {
        int r = rank(a) - rank(b);
        if (r != 0) return r;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
