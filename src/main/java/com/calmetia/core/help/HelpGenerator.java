/*
 * Renders one parsed schema in three forms: aligned plain text, a Markdown page with an option
 * table, and a JSON object. Text and Markdown share usageLine for the synopsis and optionColumn
 * for how each option is shown, so a change to either helper alters both outputs. No state is kept
 * between calls.
 */
package com.calmetia.core.help;

import com.calmetia.core.pm.core.MiniJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 由 Schema 生成帮助：纯文本、Markdown 与 JSON。
 */
public final class HelpGenerator {
    private HelpGenerator() {}

    public static String text(SchemaParser.Schema schema) {
        StringBuilder sb = new StringBuilder("用法: ").append(usageLine(schema)).append('\n');
        if (!schema.options.isEmpty()) {
            sb.append("\n选项:\n");
            for (OptionSpec o : schema.options) {
                // The option column is padded to 32 characters; a longer column pushes the
                // description right instead of wrapping.
                sb.append(String.format("  %-32s %s%n", optionColumn(o), o.description));
            }
        }
        if (!schema.positionals.isEmpty()) {
            sb.append("\n参数:\n");
            for (PositionalSpec p : schema.positionals) {
                // Positionals carry no description, so the second column only says whether each
                // one is required.
                sb.append(String.format("  %-32s %s%n", p.name, p.required ? "必填" : "可选"));
            }
        }
        // stripTrailing drops the final newline that %n leaves after the last row.
        return sb.toString().stripTrailing();
    }

    public static String markdown(SchemaParser.Schema schema) {
        StringBuilder sb = new StringBuilder("# ").append(schema.name).append("\n\n");
        sb.append("```\n").append(usageLine(schema)).append("\n```\n");
        if (!schema.options.isEmpty()) {
            sb.append("\n## 选项\n\n| 选项 | 说明 |\n| --- | --- |\n");
            for (OptionSpec o : schema.options) {
                // A '|' in the description is escaped so that it does not split the table cell.
                sb.append("| `").append(optionColumn(o)).append("` | ")
                        .append(o.description.replace("|", "\\|")).append(" |\n");
            }
        }
        if (!schema.positionals.isEmpty()) {
            sb.append("\n## 参数\n\n");
            for (PositionalSpec p : schema.positionals) {
                sb.append("- `").append(p.name).append("`").append(p.required ? " (必填)" : " (可选)").append('\n');
            }
        }
        return sb.toString();
    }

    public static String json(SchemaParser.Schema schema) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("name", schema.name);
        List<Object> options = new ArrayList<>();
        for (OptionSpec o : schema.options) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Absent names and placeholders are stored as null values, so every option object has
            // the same keys in the same order.
            m.put("short", o.shortName);
            m.put("long", o.longName);
            m.put("arg", o.argName);
            m.put("description", o.description);
            m.put("choices", o.choices);
            m.put("required", o.required);
            options.add(m);
        }
        root.put("options", options);
        List<Object> positionals = new ArrayList<>();
        for (PositionalSpec p : schema.positionals) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", p.name);
            m.put("required", p.required);
            positionals.add(m);
        }
        root.put("positionals", positionals);
        // MiniJson output gets a trailing newline so the text ends cleanly on a terminal.
        return MiniJson.toJson(root) + "\n";
    }

    private static String usageLine(SchemaParser.Schema schema) {
        StringBuilder sb = new StringBuilder(schema.name);
        // One options marker stands for all options, and positionals follow in order; for example,
        // name "pm" with required "pkg" and optional "ver" gives "pm [选项] <pkg> [ver]".
        if (!schema.options.isEmpty()) sb.append(" [选项]");
        for (PositionalSpec p : schema.positionals) {
            sb.append(p.required ? " <" + p.name + ">" : " [" + p.name + "]");
        }
        return sb.toString();
    }

    private static String optionColumn(OptionSpec o) {
        StringBuilder sb = new StringBuilder();
        // For example, short h, long help and placeholder DIR give "-h, --help <DIR>"; the comma
        // appears only when a short name came first.
        if (o.shortName != null) sb.append(o.displayShort());
        if (o.longName != null) sb.append(sb.length() > 0 ? ", " : "").append(o.displayLong());
        if (o.takesValue()) sb.append(' ').append(o.valueHint());
        return sb.toString();
    }
}
