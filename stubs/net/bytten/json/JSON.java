// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.json;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An immutable JSON value (object, array, string, number, boolean or null). Parsing and
 * printing are handed to org.json. Nothing here changes a value in place: put and overwrite
 * return a changed copy.
 *
 * Missing keys, out-of-range indexes and wrong types throw org.json.JSONException, except in
 * the methods that take a default or start with "opt". Serializable (as its JSON text), so
 * game objects holding JSON can be deep-copied with SerialClone.
 */
public final class JSON implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Turns a JSON value into a Java value of type T. */
    public static abstract class Converter<T> {
        private final Class<?> type;

        protected Converter(Class<?> type) { this.type = type; }

        public abstract T convert(JSON json);
    }

    public static final Converter<String> cString = new Converter<String>(String.class) {
        @Override public String convert(JSON json) { return json.asString(); }
    };

    public static final Converter<Boolean> cBoolean = new Converter<Boolean>(Boolean.class) {
        @Override public Boolean convert(JSON json) { return json.asBoolean(); }
    };

    /** One of JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL; never mutated. */
    private final Object value;

    /**
     * Wraps a Java value: String, number, Boolean, another JSON, an org.json JSONObject or
     * JSONArray, a Map, a Collection or an array; null becomes JSON null.
     */
    public JSON(Object value) {
        this.value = toInternal(value);
    }

    /** Wraps an internal value as is; safe because internal values are never changed. */
    private JSON(Object internal, boolean trusted) {
        this.value = internal;
    }

    private static JSON wrap(Object internal) { return new JSON(internal, true); }

    /** Parses JSON text (an object, an array or a single value). */
    public static JSON parse(String text) {
        JSONTokener t = new JSONTokener(text);
        Object v = t.nextValue();
        if (t.nextClean() != 0) throw t.syntaxError("unexpected text after the JSON value");
        return new JSON(v);
    }

    /**
     * An object built from alternating keys and values: object("a", 1, "b", someJSON).
     * (Generic only so that Scala accepts unboxed values such as false; Scala reads a plain
     * Object... as AnyRef*.)
     */
    @SafeVarargs
    public static <V> JSON object(V... keysAndValues) {
        if (keysAndValues.length % 2 != 0)
            throw new IllegalArgumentException("object() needs key/value pairs");
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put(String.valueOf(keysAndValues[i]), toInternal(keysAndValues[i + 1]));
        return wrap(o);
    }

    // ---- kinds ----

    public boolean isObject() { return value instanceof JSONObject; }

    public boolean isArray() { return value instanceof JSONArray; }

    public boolean isString() { return value instanceof String; }

    public boolean isArray(String key) { return has(key) && obj().get(key) instanceof JSONArray; }

    public boolean isArray(int index) { return hasIndex(index) && arr().get(index) instanceof JSONArray; }

    public boolean isString(String key) { return has(key) && obj().get(key) instanceof String; }

    public boolean isString(int index) { return hasIndex(index) && arr().get(index) instanceof String; }

    /** True if this is an object with the key. */
    public boolean has(String key) { return isObject() && obj().has(key); }

    /** Number of entries of an object or elements of an array; 0 for other values. */
    public int size() {
        if (isObject()) return obj().length();
        if (isArray()) return arr().length();
        return 0;
    }

    /** The keys of an object (a copy). */
    public Set<String> keySet() { return new LinkedHashSet<>(obj().keySet()); }

    // ---- children ----

    public JSON get(String key) { return wrap(obj().get(key)); }

    public JSON get(int index) { return wrap(arr().get(index)); }

    /** The child, or {@code dflt} if this object has no such key. */
    public JSON get(String key, JSON dflt) { return has(key) ? get(key) : dflt; }

    /** The child, or null if this is not an object or has no such key. */
    public JSON opt(String key) { return has(key) ? get(key) : null; }

    public <T> T get(Converter<T> c, String key) { return c.convert(get(key)); }

    public <T> T get(Converter<T> c, String key, T dflt) { return has(key) ? get(c, key) : dflt; }

    public String getString(String key) { return get(key).asString(); }

    public String getString(int index) { return get(index).asString(); }

    /** The string at key, or null if the key is missing or JSON null. */
    public String optString(String key) {
        JSON v = opt(key);
        return v == null || v.value == JSONObject.NULL ? null : v.asString();
    }

    public int getInt(String key) { return get(key).asInt(); }

    public int getInt(String key, int dflt) { return has(key) ? getInt(key) : dflt; }

    public double getDouble(String key) { return get(key).asDouble(); }

    public double getDouble(String key, double dflt) { return has(key) ? getDouble(key) : dflt; }

    public boolean getBoolean(String key) { return get(key).asBoolean(); }

    public boolean getBoolean(String key, boolean dflt) { return has(key) ? getBoolean(key) : dflt; }

    /** The elements of the array at key. */
    public JSON[] getArray(String key) { return get(key).asArray(); }

    public List<JSON> getList(String key) { return get(key).asList(); }

    public List<JSON> getList(int index) { return get(index).asList(); }

    public <T> List<T> getList(Converter<T> c, String key) {
        List<T> out = new ArrayList<>();
        for (JSON j : getList(key)) out.add(c.convert(j));
        return out;
    }

    // ---- conversions of this value ----

    public <T> T as(Converter<T> c) { return c.convert(this); }

    public String asString() {
        if (value instanceof String) return (String) value;
        throw new JSONException("not a string: " + this);
    }

    public int asInt() { return (int) asNumber(); }

    public long asLong() {
        if (value instanceof Number && !(value instanceof Double || value instanceof Float))
            return ((Number) value).longValue();
        return (long) asNumber();
    }

    public double asDouble() { return asNumber(); }

    /** true/false, also accepting the strings "true"/"false" as org.json does. */
    public boolean asBoolean() {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) {
            if (((String) value).equalsIgnoreCase("true")) return true;
            if (((String) value).equalsIgnoreCase("false")) return false;
        }
        throw new JSONException("not a boolean: " + this);
    }

    public JSON[] asArray() {
        JSONArray a = arr();
        JSON[] out = new JSON[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = wrap(a.get(i));
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T[] asArray(Converter<T> c) {
        JSONArray a = arr();
        T[] out = (T[]) Array.newInstance(c.type, a.length());
        for (int i = 0; i < out.length; i++) out[i] = c.convert(wrap(a.get(i)));
        return out;
    }

    /** The elements of this array, as a new list. */
    public List<JSON> asList() { return new ArrayList<>(java.util.Arrays.asList(asArray())); }

    /** The entries of this object with their values converted. */
    public <T> Iterable<Map.Entry<String, T>> iterateObject(Converter<T> c) {
        List<Map.Entry<String, T>> out = new ArrayList<>();
        JSONObject o = obj();
        for (String k : o.keySet())
            out.add(new AbstractMap.SimpleImmutableEntry<>(k, c.convert(wrap(o.get(k)))));
        return Collections.unmodifiableList(out);
    }

    // ---- changed copies ----

    /** A copy of this object with key set to value. */
    public JSON put(String key, JSON value) {
        JSONObject o = shallowCopy(obj());
        o.put(key, value.value);
        return wrap(o);
    }

    /**
     * A copy of this object with every key of {@code other} laid over it. Where both sides
     * hold an object the two are merged the same way; anything else is replaced.
     */
    public JSON overwrite(JSON other) {
        return wrap(merge(obj(), other.obj()));
    }

    @Override
    public String toString() {
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof JSONObject || value instanceof JSONArray) return value.toString();
        return JSONObject.valueToString(value);
    }

    // ---- internals ----

    /** Serialized as JSON text, since the org.json classes are not Serializable. */
    private Object writeReplace() { return new SerialForm(toString()); }

    private static final class SerialForm implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String text;

        SerialForm(String text) { this.text = text; }

        private Object readResolve() { return parse(text); }
    }

    private JSONObject obj() {
        if (value instanceof JSONObject) return (JSONObject) value;
        throw new JSONException("not an object: " + this);
    }

    private JSONArray arr() {
        if (value instanceof JSONArray) return (JSONArray) value;
        throw new JSONException("not an array: " + this);
    }

    private boolean hasIndex(int i) { return isArray() && i >= 0 && i < arr().length(); }

    private double asNumber() {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        throw new JSONException("not a number: " + this);
    }

    private static Object toInternal(Object v) {
        if (v == null) return JSONObject.NULL;
        if (v instanceof JSON) return ((JSON) v).value;
        if (v instanceof JSONObject) return copyObject((JSONObject) v);
        if (v instanceof JSONArray) return copyArray((JSONArray) v);
        if (v instanceof String || v instanceof Boolean || v == JSONObject.NULL) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new JSONException("JSON has no NaN or infinite numbers: " + v);
            return v;
        }
        if (v instanceof Character) return v.toString();
        if (v instanceof Map || v instanceof java.util.Collection || v.getClass().isArray())
            return toInternal(JSONObject.wrap(v));
        throw new JSONException("cannot turn into JSON: " + v.getClass().getName());
    }

    /** Deep copy, also making sure every value inside is one of the internal kinds. */
    private static JSONObject copyObject(JSONObject o) {
        JSONObject c = new JSONObject();
        for (String k : o.keySet()) c.put(k, toInternal(o.get(k)));
        return c;
    }

    /** Shallow copy of an internal object: its values are internal already and never change. */
    private static JSONObject shallowCopy(JSONObject o) {
        JSONObject c = new JSONObject();
        for (String k : o.keySet()) c.put(k, o.get(k));
        return c;
    }

    private static JSONArray copyArray(JSONArray a) {
        JSONArray c = new JSONArray();
        for (int i = 0; i < a.length(); i++) c.put(toInternal(a.get(i)));
        return c;
    }

    private static JSONObject merge(JSONObject base, JSONObject over) {
        JSONObject out = shallowCopy(base);
        for (Iterator<String> it = over.keys(); it.hasNext(); ) {
            String k = it.next();
            Object ov = over.get(k);
            Object bv = out.opt(k);
            if (ov instanceof JSONObject && bv instanceof JSONObject)
                out.put(k, merge((JSONObject) bv, (JSONObject) ov));
            else
                out.put(k, ov);
        }
        return out;
    }
}
