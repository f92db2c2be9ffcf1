/*
 * Builds a Schema from usage text line by line. The first line, with a leading "Usage:" removed,
 * supplies the command name, and every line, the first included, is tried as an option line. A
 * line that is not an option line is scanned for brace flags and then, with those blanked out, for
 * positional placeholders. Schema keeps options and positionals in the order found and offers
 * lookups by short or long name.
 */
package com.calmetia.core.help;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从 usage 文本解析命令 Schema。识别的写法：
 * <ul>
 *   <li>首行 {@code Usage: name ...} 或 {@code name ...}：name 为命令名；</li>
 *   <li>选项行 {@code   -h, --help   说明} 与 {@code   --plugin-dir <DIR>   说明}；</li>
 *   <li>{@code {-S --sync}}：flag 选项；</li>
 *   <li>{@code <x>} 必填位置参数，{@code [x]} 可选位置参数（同名只取一次）。</li>
 * </ul>
 */
public final class SchemaParser {
    private SchemaParser() {}

    /**
     * The whole trimmed line must match: "-o, --out <FILE>  write here" gives o, out, FILE and
     * "write here". A line with only a short option does not match, and a line with no description
     * leaves group 4 null.
     */
    private static final Pattern OPTION_LINE = Pattern.compile(
            "^(?:-([A-Za-z0-9]),\\s*)?--([A-Za-z0-9][\\w-]*)(?:\\s+<([^>]+)>)?(?:\\s+(.*))?$");
    /**
     * Both the short and long forms must be present inside the braces, as in "{-S --sync}".
     */
    private static final Pattern BRACE_FLAG = Pattern.compile("\\{-([A-Za-z0-9])\\s+--([\\w-]+)}");
    /**
     * Group 1 is set for an angle-bracket name and group 2 for a square-bracket name; brackets
     * nested inside the name stop the match.
     */
    private static final Pattern POSITIONAL = Pattern.compile("<([^<>]+)>|\\[([^\\[\\]]+)]");
    /** 占位写法，不是位置参数 */
    private static final Set<String> NOT_POSITIONAL = Set.of("options", "选项", "...");

    public static final class Schema {
        public final String name;
        public final List<OptionSpec> options = new ArrayList<>();
        public final List<PositionalSpec> positionals = new ArrayList<>();

        public Schema(String name) {
            this.name = name;
        }

        public OptionSpec findByLong(String longName) {
            for (OptionSpec o : options) if (longName.equals(o.longName)) return o;
            return null;
        }

        public OptionSpec findByShort(String shortName) {
            for (OptionSpec o : options) if (shortName.equals(o.shortName)) return o;
            return null;
        }

        /** token 如 {@code -o} / {@code --out} 所指的带值选项，否则 null */
        public OptionSpec findValueOwner(String token) {
            OptionSpec o = null;
            if (token.startsWith("--")) o = findByLong(token.substring(2));
            else if (token.startsWith("-") && token.length() == 2) o = findByShort(token.substring(1));
            // Only an exact two-character token such as "-o" is looked up by short name, so
            // "-ovalue" gives null; a flag also gives null.
            return o != null && o.takesValue() ? o : null;
        }
    }

    public static Schema parse(String usage) {
        String[] lines = (usage == null ? "" : usage).split("\n");
        // split always returns at least one element, so lines[0] exists even for null or empty
        // input.
        String first = lines[0].trim().replaceFirst("^(?i)usage:\\s*", "");
        // The name is the first word, so "Usage: pm install <pkg>" gives "pm"; a blank first line
        // gives "".
        Schema schema = new Schema(first.isEmpty() ? "" : first.split("\\s+")[0]);
        for (int i = 0; i < lines.length; i++) {
            String line = i == 0 ? first : lines[i].trim();
            Matcher opt = OPTION_LINE.matcher(line);
            if (opt.matches()) {
                schema.options.add(new OptionSpec(opt.group(1), opt.group(2), opt.group(3), false, opt.group(4)));
                continue;
            }
            Matcher brace = BRACE_FLAG.matcher(line);
            while (brace.find()) {
                schema.options.add(new OptionSpec(brace.group(1), brace.group(2), null, false, null));
            }
            // Brace flags are blanked out first so that text such as "[{-S --sync}]" is not read
            // as a positional named "{-S --sync}".
            addPositionals(schema, brace.replaceAll(" "));
        }
        return schema;
    }

    private static void addPositionals(Schema schema, String line) {
        Matcher m = POSITIONAL.matcher(line);
        while (m.find()) {
            boolean required = m.group(1) != null;
            String name = (required ? m.group(1) : m.group(2)).trim();
            // Names such as "options", "选项" and "..." are skipped as placeholders, so "[options]"
            // adds nothing.
            if (NOT_POSITIONAL.contains(name)) continue;
            boolean seen = false;
            // The first occurrence wins, including its required flag: "<x>" followed by "[x]"
            // keeps x required.
            for (PositionalSpec p : schema.positionals) seen |= p.name.equals(name);
            if (!seen) schema.positionals.add(new PositionalSpec(name, required));
        }
    }
}
