/*
 * Owns the table of registered plugins together with the command, parameter, menu and GUI
 * registries it creates. Plugins are stored under the pluginId from their descriptor, and that id
 * links a plugin to its resources in the other registries. Callers add resources through the
 * registry getters, while this class removes them, either per plugin or all at once.
 */
package com.calmetia.core.plugin;

import com.calmetia.plugin.api.Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Глобальний реєстр для управління pluginId та всіма реєстрами системи.
 */
public class GlobalRegistry {
    
    /**
     * Keyed by the descriptor's pluginId; each value pairs the plugin instance with its
     * descriptor.
     */
    private final Map<String, RegisteredPlugin> plugins = new ConcurrentHashMap<>();
    private final CommandRegistry commandRegistry;
    private final ParameterRegistry parameterRegistry;
    private final MenuRegistry menuRegistry;
    private final GUIRegistry guiRegistry;
    
    public GlobalRegistry() {
        this.commandRegistry = new CommandRegistry();
        this.parameterRegistry = new ParameterRegistry();
        this.menuRegistry = new MenuRegistry();
        this.guiRegistry = new GUIRegistry();
    }
    
    /**
     * Реєструє plugin у глобальному реєстрі.
     */
    public void registerPlugin(Plugin plugin, PluginDescriptor descriptor) {
        RegisteredPlugin registered = new RegisteredPlugin(plugin, descriptor);
        // A second registration under the same pluginId replaces the earlier entry without any
        // error.
        plugins.put(descriptor.getPluginId(), registered);
    }
    
    /**
     * Видаляє plugin та всі його ресурси.
     */
    public void unregisterPlugin(String pluginId) {
        // Each cleanup step below works from the pluginId alone, so dropping the table entry first
        // does not affect them.
        plugins.remove(pluginId);
        
        // Parameters are looked up through the plugin's commands, so they go first
        parameterRegistry.unregisterByPlugin(pluginId, commandRegistry);
        // Also removes aliases that point to this plugin's commands or to a command that no longer
        // exists.
        commandRegistry.unregisterByPluginId(pluginId);
        menuRegistry.unregisterByPlugin(pluginId);
        guiRegistry.unregisterByPlugin(pluginId);
    }
    
    /**
     * Перевіряє чи plugin зареєстрований.
     */
    public boolean isPluginRegistered(String pluginId) {
        return plugins.containsKey(pluginId);
    }
    
    /**
     * Отримує зареєстрований plugin за ID.
     */
    public RegisteredPlugin getRegisteredPlugin(String pluginId) {
        return plugins.get(pluginId);
    }
    
    /**
     * Повертає всі зареєстровані плагіни.
     */
    public List<RegisteredPlugin> getAllPlugins() {
        return new ArrayList<>(plugins.values());
    }
    
    /**
     * Повертає кількість зареєстрованих плагінів.
     */
    public int getPluginCount() {
        return plugins.size();
    }
    
    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
    
    public ParameterRegistry getParameterRegistry() {
        return parameterRegistry;
    }
    
    public MenuRegistry getMenuRegistry() {
        return menuRegistry;
    }
    
    public GUIRegistry getGuiRegistry() {
        return guiRegistry;
    }
    
    /**
     * Очищає всі реєстри.
     */
    public void clear() {
        // The registries are emptied but remain the same objects, so references obtained from the
        // getters stay valid.
        plugins.clear();
        commandRegistry.clear();
        parameterRegistry.clear();
        menuRegistry.clear();
        guiRegistry.clear();
    }
    
    /**
     * Уявлення зареєстрованого плагіна.
     */
    public static class RegisteredPlugin {
        private final Plugin plugin;
        private final PluginDescriptor descriptor;
        
        RegisteredPlugin(Plugin plugin, PluginDescriptor descriptor) {
            this.plugin = plugin;
            this.descriptor = descriptor;
        }
        
        public Plugin getPlugin() {
            return plugin;
        }
        
        public PluginDescriptor getDescriptor() {
            return descriptor;
        }
        
        /**
         * Id and name are read from the descriptor on each call rather than stored separately.
         */
        public String getPluginId() {
            return descriptor.getPluginId();
        }
        
        public String getPluginName() {
            return descriptor.getName();
        }
    }
}
