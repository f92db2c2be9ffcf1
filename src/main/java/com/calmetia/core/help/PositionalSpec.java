/*
 * Holds a positional argument's name and whether it is required, as SchemaParser reads them from
 * angle or square brackets.
 */
package com.calmetia.core.help;

/**
 * 一个位置参数：{@code <name>} 必填，{@code [name]} 可选。
 */
public final class PositionalSpec {
    public final String name;
    public final boolean required;

    public PositionalSpec(String name, boolean required) {
        this.name = name;
        this.required = required;
    }
}
