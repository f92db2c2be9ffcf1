/*
 * Describes one command parameter in public final fields. The four-argument constructor leaves
 * defaultValue null.
 */
package com.calmetia.plugin.api;

/**
 * 命令参数定义。
 */
public class ParameterDefinition {
    public final String name;
    public final String type;
    public final String description;
    public final boolean required;
    public final String defaultValue;

    public ParameterDefinition(String name, String type, String description, boolean required, String defaultValue) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.required = required;
        this.defaultValue = defaultValue;
    }

    /**
     * Delegates with a null default, so any code reading defaultValue must allow for null.
     */
    public ParameterDefinition(String name, String type, String description, boolean required) {
        this(name, type, description, required, null);
    }
}
