/*
 * Reads repository index JSON from a String or a Reader into PmRepoIndex objects in two stages.
 * Parser makes one pass over the characters with a single lookahead and builds a tree of
 * LinkedHashMap, ArrayList, String, Long, BigInteger, Double, Boolean and null. toRepoIndex and
 * toPluginMeta then copy fixed keys from that tree into the index and its plugin entries. Any
 * exception in either stage makes the entry method return null, and so does empty input or input
 * whose root is not an object.
 */
package com.calmetia.core.pm.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON 解析器，用于解析 PmRepoIndex
 * <p>
 * 手写单遍字符流解析为 Map/List 树，不依赖反射，
 * 再按 PmRepoIndex / PmPluginMeta 的固定字段直接赋值。
 */
public final class MiniJsonFast {

    private MiniJsonFast() {}

    // ================================================================
    //  入口方法
    // ================================================================



    /**
     * 从字符串解析 PmRepoIndex
     */
    public static PmRepoIndex parseRepoIndex(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            // Only the root object is read; anything after its closing brace is ignored.
            Parser p = new Parser(new BufferedReader(new StringReader(json)));
            p.skipSpaces();
            Map<String, Object> root = p.readObject();
            return toRepoIndex(root);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从字符流直接解析 PmRepoIndex（避免中间字符串）
     */
    public static PmRepoIndex parseRepoIndex(Reader reader) {
        // The Reader is consumed through a BufferedReader and is not closed here.
        if (reader == null) return null;
        try {
            Parser p = new Parser(new BufferedReader(reader));
            p.skipSpaces();
            Map<String, Object> root = p.readObject();
            return toRepoIndex(root);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 從字串解析並複用提供的 index 物件。
     */
    public static PmRepoIndex parseRepoIndexReuse(String json, PmRepoIndex reuse) {
        if (json == null || json.isEmpty()) return null;
        try {
            Parser p = new Parser(new BufferedReader(new StringReader(json)));
            p.skipSpaces();
            // The given index has its name, version, updatedAt and plugins overwritten in place
            // and is then returned. A null reuse throws NullPointerException, which also yields
            // null.
            return toRepoIndex(p.readObject(), reuse);
        } catch (Exception e) {
            return null;
        }
    }

    // ================================================================
    //  映射层
    // ================================================================

    private static PmRepoIndex toRepoIndex(Map<String, Object> m) {
        PmRepoIndex ri = new PmRepoIndex();
        return toRepoIndex(m, ri);
    }

    private static PmRepoIndex toRepoIndex(Map<String, Object> m, PmRepoIndex ri) {
        if (m == null) return null;
        // Values are cast straight to String, so a non-string value under one of these keys, such
        // as "version": 1, throws ClassCastException, and the entry method returns null for the
        // whole index.
        ri.name = (String) m.get("name");
        ri.version = (String) m.get("version");
        ri.updatedAt = PmIndexFormat.parseTimestamp(m.get("updatedAt"));
        // plugins is always a fresh list, even when an index is reused, so no entries from an
        // earlier parse remain. A missing or non-array "plugins" leaves the list empty.
        ri.plugins = new ArrayList<>();
        Object pl = m.get("plugins");
        if (pl instanceof List) {
            for (Object it : (List<?>) pl) {
                if (it instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> pm = (Map<String, Object>) it;
                    PmPluginMeta plugin = toPluginMeta(pm, new PmPluginMeta());
                    // Array elements that are not objects, and plugin objects without a string
                    // "id", are dropped.
                    if (plugin != null && plugin.id != null) {
                        ri.plugins.add(plugin);
                    }
                }
            }
        }
        return ri;
    }

    private static PmPluginMeta toPluginMeta(Map<String, Object> m, PmPluginMeta pc) {
        pc.id = (String) m.get("id");
        pc.name = (String) m.get("name");
        pc.version = (String) m.get("version");
        pc.description = (String) m.get("description");
        pc.author = (String) m.get("author");
        pc.mainClass = (String) m.get("mainClass");
        pc.minJavaVersion = (String) m.get("minJavaVersion");
        pc.fileName = (String) m.get("fileName");
        pc.logoUrl = (String) m.get("logoUrl");
        pc.size = PmIndexFormat.parseSize(m.get("size"));
        pc.sha256 = (String) m.get("sha256");
        pc.installedPath = (String) m.get("installedPath");
        pc.status = (String) m.get("status");
        pc.installedAt = PmIndexFormat.parseTimestamp(m.get("installedAt"));
        pc.updatedAt = PmIndexFormat.parseTimestamp(m.get("updatedAt"));
        // dependencies / aliases
        Object deps = m.get("dependencies");
        if (deps instanceof List) {
            pc.dependencies = new ArrayList<>();
            for (Object d : (List<?>) deps) {
                if (d != null) pc.dependencies.add(d.toString());
            }
        }
        Object al = m.get("aliases");
        if (al instanceof List) {
            pc.aliases = new ArrayList<>();
            for (Object a : (List<?>) al) {
                if (a != null) pc.aliases.add(a.toString());
            }
        }
        return pc;
    }



    /** 安全转换：Object → BigNumber */
    private static BigNumber toBigNumber(Object o) {
        // null and unrecognised types give ZERO. Other Number types are truncated by longValue, so
        // a Double 2.9 gives 2. Strings go through BigNumber.parse, which throws on non-integer
        // text.
        if (o == null) return BigNumber.ZERO;
        if (o instanceof Long) return BigNumber.of((Long) o);
        if (o instanceof Integer) return BigNumber.of((Integer) o);
        if (o instanceof BigInteger) return BigNumber.of((BigInteger) o);
        if (o instanceof Number) return BigNumber.of(((Number) o).longValue());
        if (o instanceof String) return BigNumber.parse((String) o);
        return BigNumber.ZERO;
    }

    // ================================================================
    //  单遍字符流解析器
    // ================================================================

    private static final class Parser {
        private final BufferedReader r;
        /**
         * ch holds the current unconsumed character: -2 before the first read and -1 at end of
         * stream. Every method consumes a character by calling read, which moves the next one into
         * ch.
         */
        private int ch = -2; // lookahead character

        Parser(BufferedReader r) { this.r = r; }

        private int read() throws IOException {
            // A read failure propagates, so the entry method returns null rather than a partial
            // index.
            ch = r.read();
            return ch;
        }

        private int peek() throws IOException {
            // The first character is fetched lazily here or in skipSpaces, so constructing a
            // Parser does no I/O.
            if (ch == -2) read();
            skipSpaces();
            return ch;
        }

        void skipSpaces() throws IOException {
            // On the first call the pending -2 is replaced by a real read. The loop then stops at
            // end of stream or at the first non-whitespace character.
            while ((ch == -2 ? read() != -1 : ch != -1) && Character.isWhitespace(ch)) {
                read();
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> readObject() throws IOException {
            // Returns null when the lookahead is not '{'. A key without a leading quote, or a
            // missing colon, returns the pairs read so far without error. A repeated key replaces
            // the earlier value but keeps its first position.
            if (peek() != '{') return null;
            read(); // consume {
            Map<String, Object> m = new LinkedHashMap<>();
            skipSpaces();
            if (ch == '}') { read(); return m; }
            while (true) {
                skipSpaces();
                if (ch != '"') return m;
                String key = readString();
                skipSpaces();
                if (ch != ':') return m;
                read(); // consume :
                m.put(key, readValue());
                skipSpaces();
                // Any character other than ',' after a value ends the loop, and the closing '}' is
                // consumed only if it is the lookahead.
                if (ch != ',') break;
                read(); // consume ,
            }
            if (ch == '}') read();
            return m;
        }

        List<Object> readArray() throws IOException {
            if (peek() != '[') return null;
            read(); // consume [
            List<Object> l = new ArrayList<>();
            skipSpaces();
            if (ch == ']') { read(); return l; }
            while (true) {
                // The array ends at the first element not followed by a comma, and ']' is consumed
                // only if it comes next.
                l.add(readValue());
                skipSpaces();
                if (ch != ',') break;
                read(); // consume ,
            }
            if (ch == ']') read();
            return l;
        }

        Object readValue() throws IOException {
            skipSpaces();
            // Dispatch uses the lookahead alone: anything that is not a quote, brace, bracket or
            // t, f or n goes to readNumber.
            if (ch == '"') return readString();
            if (ch == '{') return readObject();
            if (ch == '[') return readArray();
            if (ch == 't') { expect("true");  return Boolean.TRUE; }
            if (ch == 'f') { expect("false"); return Boolean.FALSE; }
            if (ch == 'n') { expect("null");  return null; }
            return readNumber();
        }

        String readString() throws IOException {
            if (peek() != '"') return null;
            read(); // consume opening "
            StringBuilder sb = new StringBuilder();
            while (ch != -1) {
                int c = ch;
                read();
                if (c == '"') break;
                // A backslash at end of stream fails this check and is kept as a literal
                // backslash.
                if (c == '\\' && ch != -1) {
                    int e = ch;
                    read();
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case '"': sb.append('"');  break;
                        case '\\': sb.append('\\'); break;
                        case '/': sb.append('/');  break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': {
                            int h = 0;
                            for (int i = 0; i < 4; i++) {
                                int hc = ch;
                                read();
                                h <<= 4;
                                if (hc >= '0' && hc <= '9') h |= hc - '0';
                                else if (hc >= 'a' && hc <= 'f') h |= hc - 'a' + 10;
                                else if (hc >= 'A' && hc <= 'F') h |= hc - 'A' + 10;
                            }
                            sb.append((char) h);
                            break;
                        }
                        // Other escaped characters are kept without the backslash.
                        default: sb.append((char) e);
                    }
                } else {
                    sb.append((char) c);
                }
            }
            // An unterminated string returns the characters read up to end of stream.
            return sb.toString();
        }

        Object readNumber() throws IOException {
            StringBuilder sb = new StringBuilder(20);
            boolean hasFraction = false;
            while (ch != -1) {
                int c = ch;
                // Signs are accepted anywhere in the run, not only at its start.
                if ((c >= '0' && c <= '9') || c == '-' || c == '+') {
                    sb.append((char) c);
                    read();
                } else if (c == '.' || c == 'e' || c == 'E') {
                    // A '.', 'e' or 'E' anywhere makes the run a Double, so "1e3" gives 1000.0.
                    hasFraction = true;
                    sb.append((char) c);
                    read();
                } else {
                    break;
                }
            }
            String s = sb.toString();
            // The run is empty when the lookahead starts no value, such as a '}' where a value was
            // expected. Nothing is consumed and null is stored.
            if (s.isEmpty()) return null;
            if (hasFraction) return Double.parseDouble(s);
            // Integers beyond the long range, such as 12345678901234567890, become BigInteger. A
            // run that parses as neither, such as "1-2", is returned as a String.
            try { return Long.parseLong(s); }
            catch (NumberFormatException e) {
                try { return new BigInteger(s); }
                catch (NumberFormatException e2) { return s; }
            }
        }

        /**
         * Consumes only the matching prefix and stops silently at the first mismatch. readValue
         * returns the literal's constant regardless, so "nul" reads as null.
         */
        private void expect(String word) throws IOException {
            for (int i = 0; i < word.length(); i++) {
                if (ch != word.charAt(i)) return;
                read();
            }
        }
    }
}
