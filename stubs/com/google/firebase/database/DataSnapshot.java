// Stand-in for Firebase Realtime Database (not served): the value of one path of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final boolean ordered;

    /** ordered: the value's children are already in query order (else they are sorted by key). */
    DataSnapshot(DatabaseReference ref, Object value, boolean ordered) {
        this.ref = ref;
        this.value = value;
        this.ordered = ordered;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object v = value;
        for (String key : childRef.path.subList(ref.path.size(), childRef.path.size())) {
            v = FirebaseDatabase.childOf(v, key);
        }
        return new DataSnapshot(childRef, v, false);
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        return FirebaseDatabase.toObject(value, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<String> keys = new ArrayList<>();
        if (value instanceof Map) {
            for (Object k : ((Map<?, ?>) value).keySet()) keys.add((String) k);
            if (!ordered) Collections.sort(keys, FirebaseDatabase::compareKeys);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) keys.add(String.valueOf(i));
            }
        }
        List<DataSnapshot> children = new ArrayList<>();
        for (String k : keys) children.add(child(k));
        return children;
    }
}
