/*
 * Holds one command: its lower-cased name, description, owning plugin name and id, usage text, GUI
 * flag, parameter list and the handler that runs it. Everything is fixed at construction except
 * the usage text and the contents of the parameter list, and execute passes the argument array to
 * the handler unchanged.
 */
package com.calmetia.core.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Команда з підтримкою параметрів.
 */
public class PluginCommand {
    
    private final String name;
    private final String description;
    private final String pluginName;
    private final String pluginId;
    private final Consumer<String[]> handler;
    private String usage;
    private final List<com.calmetia.plugin.api.ParameterDefinition> parameters;
    private final boolean guiCommand;
    
    /**
     * Конструктор, де pluginId збігається з іменем плагіна.
     */
    public PluginCommand(String name, String description, String pluginName, Consumer<String[]> handler) {
        // With only a plugin name given, it doubles as the pluginId, so id-based lookups such as
        // getByPluginId match on that name.
        this(name, description, pluginName, pluginName, handler, false);
    }
    
    /**
     * Конструктор з pluginId.
     */
    public PluginCommand(String name, String description, String pluginName, String pluginId, Consumer<String[]> handler) {
        this(name, description, pluginName, pluginId, handler, false);
    }
    
    /**
     * Конструктор з pluginId та прапорцем GUI-команди.
     */
    public PluginCommand(String name, String description, String pluginName, String pluginId, Consumer<String[]> handler, boolean guiCommand) {
        // Lower-casing here matches the lower-cased keys CommandRegistry and ParameterRegistry
        // use; "Help" is stored as "help".
        this.name = name.toLowerCase();
        this.description = description;
        this.pluginName = pluginName;
        this.pluginId = pluginId;
        this.handler = handler;
        this.parameters = new ArrayList<>();
        this.guiCommand = guiCommand;
    }
    
    /**
     * Додає визначення параметра.
     */
    public void addParameter(com.calmetia.plugin.api.ParameterDefinition param) {
        this.parameters.add(param);
    }
    
    /**
     * Повертає визначення параметрів.
     */
    public List<com.calmetia.plugin.api.ParameterDefinition> getParameters() {
        // Read-only view over the live list, so later addParameter calls show through but callers
        // cannot modify it.
        return Collections.unmodifiableList(parameters);
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getPluginName() {
        return pluginName;
    }
    
    /**
     * Повертає ID плагіна.
     */
    public String getPluginId() {
        return pluginId;
    }
    
    /**
     * Повертає наявність GUI команди.
     */
    public boolean isGuiCommand() {
        return guiCommand;
    }
    
    public String getUsage() {
        // An unset usage reads as an empty string, never null.
        return usage != null ? usage : "";
    }
    
    public void setUsage(String usage) {
        this.usage = usage;
    }
    
    public void execute(String[] args) {
        // Anything the handler throws propagates to the caller.
        handler.accept(args);
    }
}
