/*
 * Turns a raw argument array into a Result in one pass against a Schema. Tokens starting with "--"
 * are looked up as long options and tokens with a single "-" as short options. Everything else,
 * plus every token after a bare "--", becomes a positional. Known options are stored under their
 * long name when they have one and otherwise under their short name, so lookups on the Result must
 * use that canonical key. Unknown options become warnings in strict mode and otherwise are kept as
 * "true" flags under their raw name.
 */
package com.calmetia.core.help;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用参数解析器：支持长选项、短选项、位置参数、--key=value
 */
public final class ArgumentParser {
    private ArgumentParser() {}

    /**
     * 解析结果
     */
    public static class Result {
        /** canonical 名 → 值列表 */
        public final Map<String, List<String>> values = new LinkedHashMap<>();
        /** 位置参数（按顺序） */
        public final List<String> positionals = new ArrayList<>();
        /** 位置参数名 → 值 */
        public final Map<String, String> positionalNamed = new LinkedHashMap<>();
        /** 未识别的参数 */
        public final List<String> warnings = new ArrayList<>();

        /**
         * Returns only the first value. Repeated options keep all their values, which getAll
         * returns.
         */
        public String get(String name) {
            List<String> v = values.get(name);
            return (v == null || v.isEmpty()) ? null : v.get(0);
        }

        public List<String> getAll(String name) {
            // The empty default is a new list that is not stored in the map, so adding to it
            // records nothing.
            return values.getOrDefault(name, new ArrayList<>());
        }

        public boolean has(String name) {
            return values.containsKey(name);
        }

        public String positional(int index) {
            return index < positionals.size() ? positionals.get(index) : null;
        }

        public String positional(String name) {
            return positionalNamed.get(name);
        }
    }

    /**
     * 按 Schema 解析参数
     * @param schema   命令 Schema
     * @param args     原始参数数组
     * @return 解析结果
     */
    public static Result parse(SchemaParser.Schema schema, String[] args) {
        // Uses lenient mode, where unknown options are kept as flags instead of being reported.
        return parse(schema, args, false);
    }

    /**
     * @param strictUnknown 是否对未知选项报错
     */
    public static Result parse(SchemaParser.Schema schema, String[] args, boolean strictUnknown) {
        Result r = new Result();
        if (args == null) return r;

        boolean afterDoubleDash = false;
        int positionalIndex = 0;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            if (afterDoubleDash) {
                collectPositional(schema, r, arg, positionalIndex++);
                continue;
            }

            if ("--".equals(arg)) {
                afterDoubleDash = true;
                continue;
            }

            if (arg.startsWith("--")) {
                String body = arg.substring(2);
                String key, value;
                // Splits at the first '=', so "--out=a=b" gives key "out" and value "a=b".
                int eq = body.indexOf('=');
                if (eq >= 0) {
                    key = body.substring(0, eq);
                    value = body.substring(eq + 1);
                } else {
                    key = body;
                    value = null;
                }

                OptionSpec spec = schema.findByLong(key);
                if (spec == null) {
                    if (strictUnknown) {
                        r.warnings.add("未知选项: --" + key);
                    } else {
                        // 宽松模式：作为 flag
                        r.values.computeIfAbsent(key, k -> new ArrayList<>()).add("true");
                    }
                } else {
                    if (spec.takesValue()) {
                        if (value == null && i + 1 < args.length) {
                            // The next token is taken even if it starts with "-", so "--depth -1"
                            // gives "-1". If the option is the last token, the value falls back to
                            // "true".
                            value = args[++i];
                        }
                    }
                    String canonical = spec.longName != null ? spec.longName : spec.shortName;
                    r.values.computeIfAbsent(canonical, k -> new ArrayList<>())
                            .add(value != null ? value : "true");
                }
                continue;
            }

            // A lone "-" fails the length check and is treated as a positional.
            if (arg.startsWith("-") && arg.length() > 1) {
                // 短选项：只识别 '-' 后的第一个字符
                char c = arg.charAt(1);
                // Because only one character is read, "-abc" for a flag 'a' drops "bc" without
                // notice, and "-5" is looked up as option '5' rather than read as a negative
                // number.
                OptionSpec spec = schema.findByShort(String.valueOf(c));
                if (spec == null) {
                    if (strictUnknown) r.warnings.add("未知选项: -" + c);
                    else r.values.computeIfAbsent(String.valueOf(c), k -> new ArrayList<>()).add("true");
                } else if (spec.takesValue()) {
                    String value;
                    // An attached value takes priority: "-n5" gives "5", "-n 5" consumes the next
                    // token, and a trailing "-n" records an empty string, unlike the "true"
                    // recorded for a trailing long option.
                    if (arg.length() > 2) {
                        value = arg.substring(2);  // -n5
                    } else if (i + 1 < args.length) {
                        value = args[++i];
                    } else {
                        value = null;
                    }
                    String canonical = spec.longName != null ? spec.longName : spec.shortName;
                    r.values.computeIfAbsent(canonical, k -> new ArrayList<>()).add(value != null ? value : "");
                } else {
                    String canonical = spec.longName != null ? spec.longName : spec.shortName;
                    r.values.computeIfAbsent(canonical, k -> new ArrayList<>()).add("true");
                }
                continue;
            }

            // 位置参数
            collectPositional(schema, r, arg, positionalIndex++);
        }

        return r;
    }

    private static void collectPositional(SchemaParser.Schema schema, Result r, String value, int index) {
        // Each positional is recorded three ways: in order, under its index as a string key ("0",
        // "1", ...) in values, and under its schema name if the schema declares one at that index.
        // Extra positionals get no name.
        r.positionals.add(value);
        String key = String.valueOf(index);
        r.values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        if (index < schema.positionals.size()) {
            r.positionalNamed.put(schema.positionals.get(index).name, value);
        }
    }
}
