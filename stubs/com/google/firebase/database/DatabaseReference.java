// Stand-in for Firebase Realtime Database (not served): a writable path of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Push keys are a dash and 17 digits, not Firebase's 20-character push IDs.
 */
public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(db, childPath);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        db.write(path, value);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }
}
