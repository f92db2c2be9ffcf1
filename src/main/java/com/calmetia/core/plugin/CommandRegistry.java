package com.calmetia.core.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Реєстр команд плагінів.
 * Команди зберігаються за іменем у нижньому регістрі, аліаси посилаються на ім'я команди.
 */
public class CommandRegistry {
    
    /**
     * Keys are lowercase command names. A later command with the same name replaces the earlier
     * one, whichever plugin owns it.
     */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /**
     * Maps a lowercase alias to a lowercase command name. The target command does not have to
     * exist yet.
     */
    private final Map<String, String> aliases = new ConcurrentHashMap<>();
    
    /**
     * Реєструє команду.
     */
    public void register(PluginCommand command) {
        // PluginCommand already lowercases its name, so this key matches the lowercased lookups
        // below.
        String key = command.getName();
        commands.put(key, command);
    }
    
    /**
     * Реєструє аліас для команди.
     */
    public void registerAlias(String alias, String commandName) {
        aliases.put(alias.toLowerCase(), commandName.toLowerCase());
    }
    
    /**
     * Видаляє команду за іменем, якщо вона належить вказаному плагіну.
     */
    public void unregister(String commandName, String pluginName) {
        String key = commandName.toLowerCase();
        
        PluginCommand existing = commands.get(key);
        // Only the owning plugin, compared by plugin name, removes the command. Aliases that point
        // to it are left in place.
        if (existing != null && existing.getPluginName().equals(pluginName)) {
            commands.remove(key);
        }
    }
    
    /**
     * Отримує команду за іменем, резолвить аліас якщо є.
     */
    public PluginCommand get(String nameOrAlias) {
        // Here an alias wins over a command of the same name, while exists checks the command name
        // first.
        String commandName = aliases.get(nameOrAlias.toLowerCase());
        if (commandName != null) {
            return commands.get(commandName);
        }
        
        return commands.get(nameOrAlias.toLowerCase());
    }
    
    /**
     * Перевіряє існування команди за іменем або аліасом.
     */
    public boolean exists(String nameOrAlias) {
        if (commands.containsKey(nameOrAlias.toLowerCase())) {
            return true;
        }
        
        String commandName = aliases.get(nameOrAlias.toLowerCase());
        return commandName != null && commands.containsKey(commandName);
    }
    
    /**
     * Повертає всі зареєстровані команди.
     */
    public List<PluginCommand> getAll() {
        // Returns a copy that later registrations do not change.
        return new ArrayList<>(commands.values());
    }
    
    /**
     * Повертає команди конкретного плагіна по імені плагіна.
     */
    public List<PluginCommand> getByPlugin(String pluginName) {
        return commands.values().stream()
            .filter(cmd -> cmd.getPluginName().equals(pluginName))
            .collect(Collectors.toList());
    }
    
    /**
     * Повертає команди конкретного плагіна по pluginId.
     */
    public List<PluginCommand> getByPluginId(String pluginId) {
        return commands.values().stream()
            .filter(cmd -> pluginId.equals(cmd.getPluginId()))
            .collect(Collectors.toList());
    }
    
    /**
     * Видаляє всі команди плагіна.
     */
    public void unregisterByPlugin(String pluginName) {
        // Commands are removed first, so the alias pass below sees their targets as missing. Any
        // alias whose target is absent is dropped too, including another plugin's alias registered
        // before its command.
        commands.entrySet().removeIf(entry -> entry.getValue().getPluginName().equals(pluginName));
        aliases.entrySet().removeIf(entry -> {
            PluginCommand cmd = commands.get(entry.getValue());
            return cmd == null || cmd.getPluginName().equals(pluginName);
        });
    }
    
    /**
     * Видаляє всі команди плагіна по pluginId.
     */
    public void unregisterByPluginId(String pluginId) {
        // Same order and alias rule as unregisterByPlugin, but matched on pluginId.
        commands.entrySet().removeIf(entry -> pluginId.equals(entry.getValue().getPluginId()));
        aliases.entrySet().removeIf(entry -> {
            PluginCommand cmd = commands.get(entry.getValue());
            return cmd == null || pluginId.equals(cmd.getPluginId());
        });
    }
    
    /**
     * Повертає кількість зареєстрованих команд.
     */
    public int size() {
        return commands.size();
    }
    
    /**
     * Очищає всі команди.
     */
    public void clear() {
        commands.clear();
        aliases.clear();
    }
    
    /**
     * Резолвить аліас до імені команди.
     */
    public String resolveAlias(String nameOrAlias) {
        return aliases.get(nameOrAlias.toLowerCase());
    }
    
    /**
     * Повертає всі аліаси для конкретної команди.
     */
    public List<String> getAliasesFor(String commandName) {
        // The argument is lowercased to match the stored targets. The order of the returned
        // aliases follows the map and is not fixed.
        return aliases.entrySet().stream()
            .filter(entry -> entry.getValue().equals(commandName.toLowerCase()))
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }
}
