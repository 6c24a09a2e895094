// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): one in-memory
// tree per process, shared by every reference. Writes may come from any thread; child events are
// delivered on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    // Children are kept in the database's key order: integer keys first (numerically), then the rest.
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long la = asLong(a), lb = asLong(b);
            if (la != null && lb != null) return la.compareTo(lb);
            if (la != null) return -1;
            if (lb != null) return 1;
            return a.compareTo(b);
        }
    };

    private TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    public void goOnline() {
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments;
    }

    synchronized void addListener(List<String> path, ChildEventListener listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        List<Event> events = new ArrayList<>();
        TreeMap<String, Object> children = childrenAt(path);
        String previous = null;
        for (Map.Entry<String, Object> e : children.entrySet()) {
            events.add(new Event(r, Event.ADDED, snapshot(path, e.getKey(), e.getValue()), previous));
            previous = e.getKey();
        }
        deliver(events);
    }

    synchronized void removeListener(ChildEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    synchronized void write(List<String> path, Object value) {
        Object stored = convert(value);
        // Listeners whose node is at, above or below the written path see their children change.
        List<Registration> affected = new ArrayList<>();
        List<TreeMap<String, Object>> before = new ArrayList<>();
        for (Registration r : registrations) {
            if (isPrefix(r.path, path) || isPrefix(path, r.path)) {
                affected.add(r);
                before.add(copyNode(childrenAt(r.path)));
            }
        }

        if (path.isEmpty()) {
            root = stored instanceof TreeMap ? (TreeMap<String, Object>) stored : new TreeMap<String, Object>(KEY_ORDER);
        } else {
            put(root, path, 0, stored);
        }

        List<Event> events = new ArrayList<>();
        for (int i = 0; i < affected.size(); i++) {
            Registration r = affected.get(i);
            TreeMap<String, Object> old = before.get(i);
            TreeMap<String, Object> now = childrenAt(r.path);
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    events.add(new Event(r, Event.REMOVED, snapshot(r.path, e.getKey(), e.getValue()), null));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                Object was = old.get(e.getKey());
                if (was == null) {
                    events.add(new Event(r, Event.ADDED, snapshot(r.path, e.getKey(), e.getValue()), previous));
                } else if (!was.equals(e.getValue())) {
                    events.add(new Event(r, Event.CHANGED, snapshot(r.path, e.getKey(), e.getValue()), previous));
                }
                previous = e.getKey();
            }
        }
        deliver(events);
    }

    // Writes value under node at path[index..]; null deletes and prunes parents left empty.
    private static void put(TreeMap<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) node.remove(key);
            else node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof TreeMap)) {
            if (value == null) return;
            child = new TreeMap<String, Object>(KEY_ORDER);
            node.put(key, child);
        }
        TreeMap<String, Object> childNode = (TreeMap<String, Object>) child;
        put(childNode, path, index + 1, value);
        if (childNode.isEmpty()) node.remove(key);
    }

    private TreeMap<String, Object> childrenAt(List<String> path) {
        Object node = root;
        for (String s : path) {
            if (!(node instanceof TreeMap)) return new TreeMap<>(KEY_ORDER);
            node = ((TreeMap<String, Object>) node).get(s);
        }
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
    }

    // Values are stored as the database stores them: maps become nodes (empty ones vanish),
    // whole numbers become Long, Float becomes Double; String, Boolean, Long and Double stay.
    private static Object convert(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        throw new DatabaseException("Value of type " + value.getClass().getName() + " cannot be stored");
    }

    private static TreeMap<String, Object> copyNode(TreeMap<String, Object> node) {
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : node.entrySet()) {
            Object v = e.getValue();
            copy.put(e.getKey(), v instanceof TreeMap ? copyNode((TreeMap<String, Object>) v) : v);
        }
        return copy;
    }

    // What getValue() hands out: a HashMap (nested HashMaps) for a node, a leaf as stored.
    private static Object export(Object value) {
        if (!(value instanceof TreeMap)) return value;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) value).entrySet()) {
            map.put(e.getKey(), export(e.getValue()));
        }
        return map;
    }

    private DataSnapshot snapshot(List<String> parent, String key, Object value) {
        List<String> path = new ArrayList<>(parent);
        path.add(key);
        return new DataSnapshot(new DatabaseReference(this, path), export(value));
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static Long asLong(String s) {
        if (s.isEmpty() || s.length() > 18) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= '0' && c <= '9') && !(i == 0 && c == '-' && s.length() > 1)) return null;
        }
        return Long.parseLong(s);
    }

    private static void deliver(final List<Event> events) {
        if (events.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Event e : events) {
                    if (!e.registration.active) continue;
                    ChildEventListener l = e.registration.listener;
                    if (e.type == Event.ADDED) l.onChildAdded(e.snapshot, e.previous);
                    else if (e.type == Event.CHANGED) l.onChildChanged(e.snapshot, e.previous);
                    else l.onChildRemoved(e.snapshot);
                }
            }
        });
    }

    private static class Registration {
        final List<String> path;
        final ChildEventListener listener;
        volatile boolean active = true;

        Registration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private static class Event {
        static final int ADDED = 0, CHANGED = 1, REMOVED = 2;
        final Registration registration;
        final int type;
        final DataSnapshot snapshot;
        final String previous;

        Event(Registration registration, int type, DataSnapshot snapshot, String previous) {
            this.registration = registration;
            this.type = type;
            this.snapshot = snapshot;
            this.previous = previous;
        }
    }
}
