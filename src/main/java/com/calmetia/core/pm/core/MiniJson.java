/*
 * Converts objects to indented JSON text and parses JSON text back into objects without any other
 * library. toJson walks the value recursively through writeValue. writeValue hands maps, lists and
 * other objects to writeMap, writeList and the reflective writeObject, and each of these passes
 * its indent level plus one to its children. fromJson first builds a tree of LinkedHashMap,
 * ArrayList, String, Long, Double, Boolean and null with parseValue over a Tokenizer cursor. When
 * a class is requested, it then fills a new instance from that tree with mapToObject and convert,
 * and parse or mapping errors give null rather than an exception.
 */
package com.calmetia.core.pm.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 轻量级 JSON 序列化工具
 * <p>
 * 提供基本的对象→JSON字符串和JSON字符串→对象的转换能力。
 * 使用 Java 反射填充字段值，无需第三方依赖。
 */
public final class MiniJson {

    private MiniJson() {}

    // ========== 序列化 ==========

    /**
     * 将对象序列化为 JSON 字符串
     */
    public static String toJson(Object obj) {
        if (obj == null) return "null";
        try {
            StringBuilder sb = new StringBuilder();
            // Level 0 puts the outermost brackets at column 0, and each nested level adds two
            // spaces through indent.
            writeValue(sb, obj, 0);
            return sb.toString();
        } catch (Exception e) {
            // A value that cannot be written fails the call rather than passing as an empty object.
            throw new IllegalArgumentException("无法序列化为 JSON: " + e, e);
        }
    }

    // ========== 反序列化 ==========

    /**
     * 从 JSON 字符串反序列化为对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<T> type) {
        // Blank input returns null without being parsed.
        if (json == null || json.isBlank()) return null;
        try {
            Object parsed = parseValue(new Tokenizer(json.trim()));
            // A parsed value that already has the requested type, such as a Map when Map.class is
            // asked for or a String for String.class, is returned without conversion.
            if (type.isInstance(parsed)) return (T) parsed;
            if (parsed instanceof Map) {
                return (T) mapToObject((Map<String, Object>) parsed, type);
            }
            // A top-level array or scalar requested as some other type gives null.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // ========== 内部方法 ==========

    private static void writeValue(StringBuilder sb, Object val, int indent) throws Exception {
        if (val == null) {
            sb.append("null");
        } else if (val instanceof String) {
            sb.append('"').append(escape((String) val)).append('"');
        } else if (val instanceof Number || val instanceof Boolean) {
            // Numbers and booleans are written by their toString, so a Double 1.0 appears as 1.0
            // and a Long as its digits.
            sb.append(val);
        } else if (val instanceof Map) {
            // Keys that are not Strings are written as their text.
            writeMap(sb, (Map<?, ?>) val, indent);
        } else if (val instanceof List) {
            writeList(sb, (List<?>) val, indent);
        } else {
            writeObject(sb, val, indent);
        }
    }

    private static void writeMap(StringBuilder sb, Map<?, ?> map, int indent) throws Exception {
        if (map.isEmpty()) { sb.append("{}"); return; }
        sb.append("{\n");
        int i = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            indent(sb, indent + 1);
            sb.append('"').append(escape(String.valueOf(entry.getKey()))).append("\": ");
            writeValue(sb, entry.getValue(), indent + 1);
            i++;
            // The counter is compared with the map size so that the comma follows every entry but
            // the last: of three entries, only the first two get one.
            if (i < map.size()) sb.append(',');
            sb.append('\n');
        }
        indent(sb, indent);
        sb.append('}');
    }

    private static void writeList(StringBuilder sb, List<?> list, int indent) throws Exception {
        if (list.isEmpty()) { sb.append("[]"); return; }
        sb.append("[\n");
        for (int i = 0; i < list.size(); i++) {
            indent(sb, indent + 1);
            writeValue(sb, list.get(i), indent + 1);
            if (i < list.size() - 1) sb.append(',');
            sb.append('\n');
        }
        indent(sb, indent);
        sb.append(']');
    }

    private static void writeObject(StringBuilder sb, Object obj, int indent) throws Exception {
        // getDeclaredFields covers only the runtime class's own fields, so inherited fields are
        // not written.
        Field[] fields = obj.getClass().getDeclaredFields();
        if (fields.length == 0) { sb.append("{}"); return; }
        sb.append("{\n");
        int count = 0;
        for (Field f : fields) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
            f.setAccessible(true);
            Object val = f.get(obj);
            if (val == null) continue; // 跳过 null 字段
            // 逗号写在后续字段之前，避免末尾多余逗号
            if (count > 0) sb.append(",\n");
            indent(sb, indent + 1);
            sb.append('"').append(escape(f.getName())).append("\": ");
            writeValue(sb, val, indent + 1);
            count++;
        }
        // When every field was skipped, no newline is added here, so the output is "{", a newline,
        // the indent and "}".
        if (count > 0) sb.append('\n');
        indent(sb, indent);
        sb.append('}');
    }

    private static void indent(StringBuilder sb, int level) {
        for (int i = 0; i < level * 2; i++) sb.append(' ');
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        // Only the five characters below are escaped, and every other character, control
        // characters included, is copied unchanged.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '\t': sb.append("\\t");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    // ========== 解析 ==========

    private static Object parseValue(Tokenizer tok) {
        // peek skips whitespace first, so a value may follow any amount of it, and '\0' from peek
        // means the input is used up.
        char c = tok.peek();
        if (c == '"') {
            tok.next();
            return tok.readString();
        }
        if (c == '{') {
            tok.next();
            Map<String, Object> map = new LinkedHashMap<>();
            if (tok.peek() == '}') { tok.next(); return map; }
            // Each round reads a quoted key, a colon and a value, then one more character: '}'
            // ends the object, and any other character, normally ',', starts the next key. A key
            // without a leading quote or a missing colon ends the loop and returns the pairs read
            // so far. A repeated key replaces the earlier value.
            while (true) {
                if (tok.peek() == '"') {
                    tok.next();
                    String key = tok.readString();
                    if (tok.next() != ':') break;
                    map.put(key, parseValue(tok));
                    if (tok.next() == '}') break;
                } else break;
            }
            return map;
        }
        if (c == '[') {
            tok.next();
            List<Object> list = new ArrayList<>();
            if (tok.peek() == ']') { tok.next(); return list; }
            while (true) {
                // After an element, any character other than ']' or the end of input is taken as
                // the separator.
                list.add(parseValue(tok));
                char sep = tok.next();
                // 输入结束时也停止，避免截断的数组无限循环
                if (sep == ']' || sep == '\0') break;
            }
            return list;
        }
        // Only the first letter is checked, and readLiteral consumes the remaining letters without
        // comparing them, so "nul" still parses as null.
        if (c == 'n') { tok.readLiteral(); return null; }
        if (c == 't') { tok.readLiteral(); return true; }
        if (c == 'f') { tok.readLiteral(); return false; }
        // number
        String num = tok.readLiteral();
        // An empty literal means the character at the cursor starts no value, for example '}' or
        // the end of input. Nothing is consumed and null is returned.
        if (num.isEmpty()) return null;
        try {
            if (num.contains(".")) return Double.parseDouble(num);
            return Long.parseLong(num);
        } catch (NumberFormatException e) {
            return num;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T mapToObject(Map<String, Object> map, Class<T> type) {
        try {
            // A no-argument constructor is required. Without one, or if any field assignment
            // throws, the whole result is null.
            T instance = type.getDeclaredConstructor().newInstance();
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                f.setAccessible(true);
                // map.get returns null both for a missing key and for a key whose JSON value is
                // null, so either case leaves the constructor's value in place.
                Object val = map.get(f.getName());
                if (val == null) continue; // 跳过不在JSON中的字段
                f.set(instance, convert(val, f.getGenericType()));
            }
            return instance;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 基本类型自动转换
     */
    @SuppressWarnings("unchecked")
    private static Object convert(Object val, Type type) {
        if (val == null) return null;
        // String 直引用
        if (type == String.class) {
            // A String field accepts any value by its text, so Long 42 becomes "42".
            return val instanceof String ? val : val.toString();
        }
        // Number → 字段的包装类型（Long 字段直接使用 Tokenizer 的 Long，保留 int64 范围）
        if (type instanceof Class && Number.class.isAssignableFrom((Class<?>) type)) {
            if (val instanceof Number) {
                // Integer, Float and Double fields get converted copies, while Long and other
                // Number fields receive the parsed value unchanged.
                if (type == Integer.class) return ((Number) val).intValue();
                if (type == Float.class) return ((Number) val).floatValue();
                if (type == Double.class) return ((Number) val).doubleValue();
                return val;
            }
            // A non-number value for a Number field is read as a long from its text, so "12" gives
            // 12L, and text that does not parse, such as "1.5", gives 0L.
            try { return Long.valueOf(val.toString()); } catch (Exception e) { return 0L; }
        }
        // Number 自动拆箱兼容
        if (val instanceof Long && (type == Integer.class || type == int.class)) {
            // For int fields the parser's Long is narrowed with intValue, so values outside the
            // int range wrap.
            return ((Long) val).intValue();
        }
        if (val instanceof Double && (type == Float.class || type == float.class)) {
            return ((Double) val).floatValue();
        }
        // List → ArrayList
        if (val instanceof List && type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            // Only the first type argument is used as the element type.
            Type elemType = pt.getActualTypeArguments()[0];
            if (elemType == String.class) {
                List<String> result = new ArrayList<>();
                for (Object o : (List<?>) val) result.add(o == null ? null : o.toString());
                return result;
            }
            // Element classes that are neither primitive nor under java.* are treated as beans:
            // Map elements become instances of them, and other elements are kept as parsed.
            if (elemType instanceof Class && !((Class<?>) elemType).isPrimitive()
                    && !((Class<?>) elemType).getName().startsWith("java.")) {
                List<Object> result = new ArrayList<>();
                for (Object o : (List<?>) val) {
                    if (o instanceof Map) {
                        result.add(mapToObject((Map<String, Object>) o, (Class<?>) elemType));
                    } else {
                        result.add(o);
                    }
                }
                return result;
            }
            // Other element types, e.g. Integer, are converted one by one.
            List<Object> result = new ArrayList<>();
            for (Object o : (List<?>) val) result.add(convert(o, elemType));
            return result;
        }
        // A map for a bean-typed field is mapped to that bean.
        if (val instanceof Map && type instanceof Class && !((Class<?>) type).getName().startsWith("java.")) {
            // Types under java.*, such as Map or a raw List, fall past this check and take the
            // parsed value as is.
            return mapToObject((Map<String, Object>) val, (Class<?>) type);
        }
        // Anything else is returned unchanged and left to Field.set.
        return val;
    }

    // ========== 简单分词器 ==========

    private static class Tokenizer {
        final String s;
        /**
         * The cursor only moves forward, and every read method leaves it at the first unconsumed
         * character.
         */
        int i;

        Tokenizer(String s) { this.s = s; this.i = 0; }

        /**
         * Returns '\0' once the input is exhausted, and callers treat that as the end of input.
         */
        char peek() { skipSpaces(); return i < s.length() ? s.charAt(i) : '\0'; }
        char next() { skipSpaces(); return i < s.length() ? s.charAt(i++) : '\0'; }

        void skipSpaces() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        /**
         * Called with the cursor just past the opening quote. Returns after consuming the closing
         * quote, or at the end of input for an unterminated string.
         */
        String readString() {
            StringBuilder sb = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c == '\\' && i < s.length()) {
                    char e = s.charAt(i++);
                    switch (e) {
                        case '"':  sb.append('"');  break;
                        case '\\': sb.append('\\'); break;
                        case 'n':  sb.append('\n'); break;
                        case 'r':  sb.append('\r'); break;
                        case 't':  sb.append('\t'); break;
                        case 'u':  sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        // An unknown escape such as \/ keeps both the backslash and the character.
                        default:   sb.append('\\').append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Does not skip whitespace itself; callers reach it after peek, which already has.
         */
        String readLiteral() {
            StringBuilder sb = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '+') {
                    sb.append(s.charAt(i++));
                } else {
                    break;
                }
            }
            return sb.toString();
        }
    }
}
