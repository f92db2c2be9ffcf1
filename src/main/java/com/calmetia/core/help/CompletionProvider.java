/*
 * Turns a parsed command schema into completion scripts for bash, zsh and fish, with one static
 * method per shell that walks the schema's options in order. Each shell picks how to complete an
 * option's value in the same order: listed choices first, then directories or files as chosen by
 * pathKind from the value placeholder, and otherwise free text or nothing. The class keeps no
 * state, so the three methods can be called in any order.
 */
package com.calmetia.core.help;

/**
 * 由 Schema 生成 bash / zsh / fish 补全脚本；值占位符指目录或文件的选项补全路径。
 */
public final class CompletionProvider {
    private CompletionProvider() {}

    public static String bash(SchemaParser.Schema schema) {
        // Bash function names allow only letters, digits and underscores, so every other character
        // becomes an underscore; for example, "pm-cli" yields the function "_pm_cli".
        String fn = "_" + schema.name.replaceAll("[^A-Za-z0-9_]", "_");
        StringBuilder words = new StringBuilder();
        StringBuilder cases = new StringBuilder();
        for (OptionSpec o : schema.options) {
            String names = join(o.displayShort(), o.displayLong(), " ");
            // Every short and long name goes into one word list, which is offered when the
            // previous word is not an option waiting for a value.
            words.append(words.length() > 0 ? " " : "").append(names);
            // Flags take no value, so they get no case arm and fall through to the word list.
            if (o.isFlag()) continue;
            String reply;
            if (!o.choices.isEmpty()) reply = "compgen -W \"" + String.join(" ", o.choices) + "\" -- \"$cur\"";
            else if (pathKind(o) == 'd') reply = "compgen -d -- \"$cur\"";
            else if (pathKind(o) == 'f') reply = "compgen -f -- \"$cur\"";
            else reply = null;
            // The case pattern joins the names with '|', so "-o --out" becomes "-o|--out)". An
            // option with a value but no choices or path kind only returns 0, which leaves
            // COMPREPLY unset.
            cases.append("        ").append(names.replace(' ', '|')).append(")\n            ")
                    .append(reply == null ? "return 0" : "COMPREPLY=( $(" + reply + ") ); return 0")
                    .append(" ;;\n");
        }
        // The case on the previous word runs first and returns on a match, so the word list is
        // offered only otherwise; "-o default" lets bash fall back to filename completion when
        // nothing matches.
        return "# bash completion for " + schema.name + "\n"
                + fn + "() {\n"
                + "    local cur=\"${COMP_WORDS[COMP_CWORD]}\" prev=\"${COMP_WORDS[COMP_CWORD-1]}\"\n"
                + "    case \"$prev\" in\n" + cases
                + "    esac\n"
                + "    COMPREPLY=( $(compgen -W \"" + words + "\" -- \"$cur\") )\n"
                + "}\n"
                + "complete -o default -F " + fn + " " + schema.name + "\n";
    }

    public static String zsh(SchemaParser.Schema schema) {
        StringBuilder sb = new StringBuilder("#compdef " + schema.name + "\n\n_arguments \\\n");
        for (OptionSpec o : schema.options) {
            // The description sits inside a single-quoted spec, so a quote is closed, escaped and
            // reopened, and ']' and ':' are escaped because they delimit parts of an _arguments
            // spec.
            String desc = "[" + o.description.replace("'", "'\\''").replace("]", "\\]").replace(":", "\\:") + "]";
            String value = "";
            if (!o.choices.isEmpty()) value = ":" + o.argName + ":(" + String.join(" ", o.choices) + ")";
            else if (pathKind(o) == 'd') value = ":" + o.argName + ":_files -/";
            else if (pathKind(o) == 'f') value = ":" + o.argName + ":_files";
            else if (o.takesValue()) value = ":" + o.argName + ": ";
            // Short and long names get separate spec lines that share the same description and
            // value part; a missing name is skipped.
            for (String name : new String[]{o.displayShort(), o.displayLong()}) {
                if (name != null) sb.append("  '").append(name).append(desc).append(value).append("' \\\n");
            }
        }
        // The closing spec completes any remaining words as files.
        return sb.append("  '*:文件:_files'\n").toString();
    }

    public static String fish(SchemaParser.Schema schema) {
        StringBuilder sb = new StringBuilder("# fish completion for " + schema.name + "\n");
        for (OptionSpec o : schema.options) {
            sb.append("complete -c ").append(schema.name);
            if (o.shortName != null) sb.append(" -s ").append(o.shortName);
            if (o.longName != null) sb.append(" -l ").append(o.longName);
            // In fish, -x requires an argument and turns off file completion while -a supplies the
            // candidates; for file paths, -r -F requires an argument and forces file completion.
            if (!o.choices.isEmpty()) sb.append(" -x -a '").append(String.join(" ", o.choices)).append("'");
            else if (pathKind(o) == 'd') sb.append(" -x -a '(__fish_complete_directories)'");
            else if (pathKind(o) == 'f') sb.append(" -r -F");
            else if (o.takesValue()) sb.append(" -x");
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again.
            sb.append(" -d '").append(o.description.replace("\\", "\\\\").replace("'", "\\'")).append("'\n");
        }
        return sb.toString();
    }

    /** 'd' 目录、'f' 文件，其他为 0 */
    private static char pathKind(OptionSpec o) {
        // The upper-cased placeholder is matched by substring, and DIR is checked first: "out_dir"
        // gives 'd', "CONFIG_FILE" or "PATH" gives 'f', and "FILE_DIR" gives 'd'. Only JAR must
        // match exactly, and a null placeholder gives 0.
        String hint = o.argName == null ? "" : o.argName.toUpperCase();
        if (hint.contains("DIR")) return 'd';
        if (hint.contains("FILE") || hint.contains("PATH") || hint.equals("JAR")) return 'f';
        return 0;
    }

    private static String join(String a, String b, String sep) {
        // Returns whichever name is present, or both joined by sep; two nulls give null.
        if (a == null) return b;
        return b == null ? a : a + sep + b;
    }
}
