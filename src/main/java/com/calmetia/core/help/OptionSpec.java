/*
 * Holds one option definition and derives its value choices and display forms from the
 * placeholder; a null placeholder marks a flag, so takesValue and isFlag always return opposite
 * values.
 */
package com.calmetia.core.help;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个选项：短名、长名、值占位符（flag 为 null）、是否必填与说明。
 * 占位符含 '|' 时（如 {@code <zh|en>}），其各段即可选值 choices。
 */
public final class OptionSpec {
    public final String shortName;
    public final String longName;
    public final String argName;
    public final boolean required;
    public final String description;
    /**
     * The reference is final, but the list is filled only by the constructor and can still be
     * changed through this field.
     */
    public final List<String> choices = new ArrayList<>();

    public OptionSpec(String shortName, String longName, String argName, boolean required, String description) {
        this.shortName = shortName;
        this.longName = longName;
        this.argName = argName;
        this.required = required;
        // A null description becomes "" so generators can escape and print it without checking for
        // null.
        this.description = description == null ? "" : description;
        if (argName != null && argName.contains("|")) {
            // Each piece is trimmed and blank pieces are dropped: "zh|  | en" yields "zh" and
            // "en".
            for (String c : argName.split("\\|")) {
                if (!c.isBlank()) choices.add(c.trim());
            }
        }
    }

    public boolean takesValue() { return argName != null; }

    public boolean isFlag() { return argName == null; }

    public String displayShort() { return shortName == null ? null : "-" + shortName; }

    public String displayLong() { return longName == null ? null : "--" + longName; }

    /**
     * The placeholder is wrapped in angle brackets for help output, and flags give "".
     */
    public String valueHint() { return argName == null ? "" : "<" + argName + ">"; }
}
