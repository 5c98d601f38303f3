// Part of the stand-in for the Firebase Realtime Database client: converts between Java objects
// and the database's nodes, and finds and replaces nodes by path.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Node {

    /** Keys that are 32-bit integers come first, by value; then the others, as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private Node() {
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        if (path != null) {
            for (String s : path.split("/")) {
                if (!s.isEmpty()) segments.add(s);
            }
        }
        return segments;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** The node with the value at path replaced by data; empty maps are removed, as in the real database. */
    static Object with(Object node, List<String> path, int index, Object data) {
        if (index == path.size()) return data;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) map.putAll((Map<String, ?>) node);
        String key = path.get(index);
        Object child = with(map.get(key), path, index + 1, data);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    /** A Java value as a node: null, a leaf, or a new TreeMap of nodes. */
    static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            if (value.equals(ServerValue.TIMESTAMP)) return System.currentTimeMillis();
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings through String.valueOf, so an Integer key 7 is stored as
                // "7", whereas Firebase's mapper rejects maps with keys that are not Strings.
                put(map, String.valueOf(e.getKey()), e.getValue());
            }
            return map.isEmpty() ? null : map;
        }
        return beanToData(value);
    }

    private static void put(TreeMap<String, Object> map, String key, Object value) {
        Object data = toData(value);
        if (data != null) map.put(key, data);
    }

    /** An object's public getters (getX, isX) and public fields become the keys of a map. */
    private static Object beanToData(Object bean) {
        Class<?> type = bean.getClass();
        // Firebase's mapper writes a List as children keyed 0, 1, 2 and so on, but here any
        // Iterable is rejected.
        if (type.isArray() || bean instanceof Iterable) {
            throw new IllegalArgumentException("Lists are not supported by this stand-in: " + type.getName());
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        try {
            for (Method m : type.getMethods()) {
                String name = m.getName();
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                        || m.getDeclaringClass() == Object.class) continue;
                String property = null;
                if (name.startsWith("get") && name.length() > 3) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    property = name.substring(2);
                }
                if (property != null) {
                    put(map, Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(bean));
                }
            }
            for (Field f : type.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    put(map, f.getName(), f.get(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + type.getName(), e);
        }
        return map.isEmpty() ? null : map;
    }

    /** A node as the given type; null when there is no data. */
    static <T> T fromData(Object data, Class<T> type) {
        if (data == null) return null;
        return (T) convert(data, type);
    }

    private static Object convert(Object data, Class<?> type) {
        if (type == Object.class) return plain(data);
        if (type == String.class) {
            if (data instanceof String) return data;
        } else if (type == boolean.class || type == Boolean.class) {
            if (data instanceof Boolean) return data;
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (data instanceof Number) return number((Number) data, type);
        } else if (Map.class.isAssignableFrom(type)) {
            if (data instanceof Map) return plain(data);
        } else if (data instanceof Map) {
            return bean((Map<String, ?>) data, type);
        }
        // Firebase's mapper reports such failures as DatabaseException, but here they are
        // IllegalArgumentException.
        throw new IllegalArgumentException("Failed to convert a value of type "
                + data.getClass().getName() + " to " + type.getName());
    }

    private static Object number(Number n, Class<?> type) {
        // Values out of range wrap here, so 5000000000 read as an int gives 705032704, whereas
        // Firebase's mapper throws.
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == byte.class || type == Byte.class) return n.byteValue();
        return n;
    }

    /** A copy made of HashMaps, so the caller cannot change the stored node. */
    private static Object plain(Object data) {
        if (!(data instanceof Map)) return data;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, ?> e : ((Map<String, ?>) data).entrySet()) {
            copy.put(e.getKey(), plain(e.getValue()));
        }
        return copy;
    }

    private static Object bean(Map<String, ?> data, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, ?> e : data.entrySet()) {
                String key = e.getKey();
                Method setter = setter(type, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = field(type, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " has no no-arg constructor", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + type.getName(), e);
        }
    }

    private static Method setter(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1
                        && !Modifier.isStatic(m.getModifiers())) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) return f;
            }
        }
        return null;
    }
}
