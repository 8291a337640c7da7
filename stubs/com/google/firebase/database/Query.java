// Stand-in for Firebase Realtime Database (not served): a path of the in-memory tree, optionally filtered.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * equalTo compares text forms, so "5" also matches the number 5 here, unlike Firebase, which
 * matches only the string.
 */
public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderKey;
    private final String equalValue;

    Query(FirebaseDatabase db, List<String> path, String orderKey, String equalValue) {
        this.db = db;
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, equalValue);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderKey, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot()));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    DataSnapshot snapshot() {
        Object value = db.get(path);
        DatabaseReference ref = new DatabaseReference(db, path);
        if (orderKey == null) return new DataSnapshot(ref, value, false);
        Map<String, Object> result = new LinkedHashMap<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            List<String> keys = new ArrayList<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // A slash in orderKey is not followed as a path here, unlike Firebase.
                Object v = FirebaseDatabase.childOf(e.getValue(), orderKey);
                if (equalValue == null || (v != null && String.valueOf(v).equals(equalValue))) {
                    keys.add((String) e.getKey());
                }
            }
            Collections.sort(keys, (a, b) -> {
                int c = FirebaseDatabase.compareValues(FirebaseDatabase.childOf(map.get(a), orderKey),
                        FirebaseDatabase.childOf(map.get(b), orderKey));
                return c != 0 ? c : FirebaseDatabase.compareKeys(a, b);
            });
            for (String k : keys) result.put(k, map.get(k));
        }
        return new DataSnapshot(ref, result.isEmpty() ? null : result, true);
    }
}
