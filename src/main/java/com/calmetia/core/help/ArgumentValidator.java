/*
 * Checks a parsed Result against a Schema and collects Issues. It reports missing required
 * positionals (by count), missing required options, values outside an option's declared choices,
 * and non-integer values for options whose argument name looks numeric. validate only produces
 * ERROR issues. The issue list is reused between calls, so hasErrors reports on the most recent
 * validate.
 */
package com.calmetia.core.help;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数校验器：必填、choices、类型检测
 */
public final class ArgumentValidator {
    public enum Severity { ERROR, WARNING }

    public static class Issue {
        public final Severity severity;
        public final String message;
        public Issue(Severity severity, String message) {
            this.severity = severity;
            this.message = message;
        }
        @Override public String toString() { return severity + ": " + message; }
    }

    private final List<Issue> issues = new ArrayList<>();
    private boolean strictUnknown = true;

    public ArgumentValidator strictUnknown(boolean strict) {
        this.strictUnknown = strict;
        return this;
    }

    public List<Issue> validate(SchemaParser.Schema schema, ArgumentParser.Result result) {
        // The same list instance is cleared and returned each time, so a list returned earlier
        // changes when validate runs again.
        issues.clear();

        // 必填位置参数
        for (int i = 0; i < schema.positionals.size(); i++) {
            PositionalSpec ps = schema.positionals.get(i);
            // Checked by count only: with two declared positionals and one given, only the second
            // is reported.
            if (ps.required && i >= result.positionals.size()) {
                issues.add(new Issue(Severity.ERROR, "缺少必填位置参数: <" + ps.name + ">"));
            }
        }

        // 必填选项
        for (OptionSpec os : schema.options) {
            if (os.required) {
                String canonical = os.longName != null ? os.longName : os.shortName;
                // This works because ArgumentParser stores known options under the same canonical
                // key.
                if (!result.has(canonical)) {
                    issues.add(new Issue(Severity.ERROR, "缺少必填选项: " + formatOpt(os)));
                }
            }
        }

        // choices 校验
        for (OptionSpec os : schema.options) {
            if (os.choices.isEmpty()) continue;
            String canonical = os.longName != null ? os.longName : os.shortName;
            List<String> vals = result.getAll(canonical);
            for (String v : vals) {
                // Every repeated value is checked. A valued option given without a value is stored
                // as "true" or "" and fails here unless that string is one of the choices.
                if (!os.choices.contains(v)) {
                    issues.add(new Issue(Severity.ERROR, "选项 " + formatOpt(os)
                            + " 的值 '" + v + "' 不在允许值内: " + os.choices));
                }
            }
        }

        // 整数类型校验（根据 argName 启发）
        for (OptionSpec os : schema.options) {
            if (os.argName == null) continue;
            String argLower = os.argName.toLowerCase();
            // matches requires the whole name to fit, so "threads", "max-url" and "port" qualify
            // but "ports" and "retries" do not.
            if (!argLower.matches("(depth|threads?|max[_-]?urls?|n|ms|port|retry)")) continue;
            String canonical = os.longName != null ? os.longName : os.shortName;
            for (String v : result.getAll(canonical)) {
                if (!isInt(v)) {
                    issues.add(new Issue(Severity.ERROR, "选项 " + formatOpt(os) + " 的值 '" + v + "' 不是整数"));
                }
            }
        }

        return issues;
    }

    public boolean hasErrors() {
        for (Issue i : issues) if (i.severity == Severity.ERROR) return true;
        return false;
    }

    static boolean isInt(String s) {
        if (s == null || s.isEmpty()) return false;
        try {
            // Accepts a sign, as in "+5" or "-3", but rejects "1.5", spaces and numbers outside
            // the long range.
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static String formatOpt(OptionSpec o) {
        // Produces "-n/--count", "--count", or an empty string when both names are null.
        StringBuilder sb = new StringBuilder();
        if (o.shortName != null) {
            sb.append('-').append(o.shortName);
            if (o.longName != null) sb.append("/--").append(o.longName);
        } else if (o.longName != null) {
            sb.append("--").append(o.longName);
        }
        return sb.toString();
    }
}
