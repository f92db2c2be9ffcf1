/*
 * Maps lower-cased command names to the parameter definitions registered for them. Entries carry
 * no plugin link, so removal by plugin asks the command registry for that plugin's commands and
 * drops the parameters stored under each command name.
 */
package com.calmetia.core.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Реєстр параметрів команд.
 */
public class ParameterRegistry {
    
    private final Map<String, List<com.calmetia.plugin.api.ParameterDefinition>> commandParameters = new ConcurrentHashMap<>();
    
    /**
     * Реєструє параметр для команди.
     */
    public void registerParameter(String commandName, com.calmetia.plugin.api.ParameterDefinition definition) {
        // Repeated calls for the same name append, so registering the same definition twice keeps
        // both copies.
        commandParameters
            .computeIfAbsent(commandName.toLowerCase(), k -> new ArrayList<>())
            .add(definition);
    }
    
    /**
     * Реєструє список параметрів для команди.
     */
    public void registerParameters(String commandName, List<com.calmetia.plugin.api.ParameterDefinition> parameters) {
        commandParameters
            .computeIfAbsent(commandName.toLowerCase(), k -> new ArrayList<>())
            .addAll(parameters);
    }
    
    /**
     * Отримує параметри для команди.
     */
    public List<com.calmetia.plugin.api.ParameterDefinition> getParameters(String commandName) {
        // An unknown name gives an immutable empty list; a known name returns the stored list
        // itself.
        return commandParameters.getOrDefault(commandName.toLowerCase(), Collections.emptyList());
    }
    
    /**
     * Видаляє параметри для команди.
     */
    public void unregisterCommand(String commandName) {
        commandParameters.remove(commandName.toLowerCase());
    }
    
    /**
     * Видаляє всі параметри для команд плагіна.
     */
    public void unregisterByPlugin(String pluginId, CommandRegistry commandRegistry) {
        // Only finds parameters while the plugin's commands are still in the command registry,
        // which is why GlobalRegistry calls this before removing them.
        List<PluginCommand> plugCommands = commandRegistry.getByPluginId(pluginId);
        for (PluginCommand cmd : plugCommands) {
            // PluginCommand stores its name lower-cased, matching the lower-cased keys used here.
            commandParameters.remove(cmd.getName());
        }
    }
    
    /**
     * Повертає кількість команд з параметрами.
     */
    public int size() {
        return commandParameters.size();
    }
    
    /**
     * Очищає всі параметри.
     */
    public void clear() {
        commandParameters.clear();
    }
}
