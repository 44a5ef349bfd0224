/*
 * Parses by recursive descent over one string with a shared cursor i: value() skips whitespace,
 * reads one character and branches on it, recursing for object members and array elements, and
 * parse() rejects any text left after the top value. write() walks the same shapes back out,
 * escaping quotes, backslashes and control characters in strings. Of the accessors, list, str and
 * num turn a missing key into an empty list, an empty string or zero.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in helper, not a stand-in itself: the small JSON reader and writer the provider and
 * outside-host stand-ins use for their data files and answers (plain Java, so they run outside
 * Android too). Objects read as LinkedHashMap (keys keep their order), arrays as ArrayList,
 * numbers as Long or Double.
 */
final class Json {
    private final String s; private int i;
    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text); Object v = p.value(); p.space();
        if (p.i != p.s.length()) throw p.error("trailing text");
        return v;
    }

    private IllegalArgumentException error(String what) { return new IllegalArgumentException("JSON " + what + " at " + i); }
    private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private char next() { if (i >= s.length()) throw error("end"); return s.charAt(i++); }

    private Object value() {
        space();
        char c = next();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>(); space();
            if (s.charAt(i) == '}') { i++; return m; }
            do { space(); if (next() != '"') throw error("key"); String k = string(); space(); if (next() != ':') throw error("colon"); m.put(k, value()); space(); c = next(); } while (c == ',');
            if (c != '}') throw error("object end");
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>(); space();
            if (s.charAt(i) == ']') { i++; return l; }
            do { l.add(value()); space(); c = next(); } while (c == ',');
            if (c != ']') throw error("array end");
            return l;
        }
        if (c == '"') return string();
        if (s.startsWith("true", i - 1)) { i += 3; return Boolean.TRUE; }
        if (s.startsWith("false", i - 1)) { i += 4; return Boolean.FALSE; }
        if (s.startsWith("null", i - 1)) { i += 3; return null; }
        int start = --i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (n.isEmpty()) throw error("value");
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (char c; (c = next()) != '"';) {
            if (c != '\\') { b.append(c); continue; }
            c = next();
            switch (c) {
                case 'n': b.append('\n'); break; case 't': b.append('\t'); break; case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break; case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof Map) {
            b.append('{'); boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) { if (!first) b.append(','); first = false; quote(b, e.getKey()); b.append(':'); write(b, e.getValue()); }
            b.append('}');
        } else if (v instanceof List) {
            b.append('['); boolean first = true;
            for (Object o : (List<Object>) v) { if (!first) b.append(','); first = false; write(b, o); }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) b.append(v);
        else quote(b, String.valueOf(v));
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    // Small accessors over the parsed data.
    @SuppressWarnings("unchecked") static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked") static List<Object> list(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }
    static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? "" : String.valueOf(v); }
    static long num(Map<String, Object> m, String k) { Object v = m.get(k); return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(String.valueOf(v)); }
    static double dbl(Map<String, Object> m, String k) { Object v = m.get(k); return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v)); }
    static Map<String, Object> map(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]); return m; }
}
