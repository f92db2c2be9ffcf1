/*
 * Keeps plugin menu items in two maps: one keyed by the plugin id and item id joined with a colon
 * for direct lookup, and one listing the items per plugin for bulk removal. Each registering and
 * removing method updates both, so the two describe the same items.
 */
package com.calmetia.core.plugin;

import com.calmetia.plugin.api.menu.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Реєстр пунктів меню плагінів.
 */
public class MenuRegistry {
    
    private final Map<String, MenuItem> menuItems = new ConcurrentHashMap<>();
    private final Map<String, List<MenuItem>> pluginMenuItems = new ConcurrentHashMap<>();
    
    /**
     * Реєструє пункт меню для плагіна.
     */
    public void registerMenuItem(MenuItem item) {
        // Plugin "editor" with item "save" gives the key "editor:save"; a later item with the same
        // key replaces the earlier one.
        String key = item.getPluginId() + ":" + item.getId();
        menuItems.put(key, item);
        
        // The list is appended to even if the key already existed, so a duplicate id leaves one
        // lookup entry but two list entries.
        pluginMenuItems.computeIfAbsent(item.getPluginId(), k -> new ArrayList<>()).add(item);
    }
    
    /**
     * Видаляє пункт меню.
     */
    public void unregisterMenuItem(String pluginId, String itemId) {
        String key = pluginId + ":" + itemId;
        menuItems.remove(key);
        
        List<MenuItem> plugItems = pluginMenuItems.get(pluginId);
        if (plugItems != null) {
            // Removes every entry with that id; an emptied list stays in the map.
            plugItems.removeIf(item -> item.getId().equals(itemId));
        }
    }
    
    /**
     * Видаляє всі пункти меню плагіна.
     */
    public void unregisterByPlugin(String pluginId) {
        // Taking the plugin's list out first yields the ids whose composite keys are then removed
        // from the lookup map.
        List<MenuItem> plugItems = pluginMenuItems.remove(pluginId);
        if (plugItems != null) {
            for (MenuItem item : plugItems) {
                String key = pluginId + ":" + item.getId();
                menuItems.remove(key);
            }
        }
    }
    
    /**
     * Отримує пункт меню за ID.
     */
    public MenuItem getMenuItem(String pluginId, String itemId) {
        String key = pluginId + ":" + itemId;
        return menuItems.get(key);
    }
    
    /**
     * Повертає всі пункти меню плагіна.
     */
    public List<MenuItem> getByPlugin(String pluginId) {
        // Returns the stored list itself, not a copy, or an immutable empty list for an unknown
        // plugin.
        return pluginMenuItems.getOrDefault(pluginId, Collections.emptyList());
    }
    
    /**
     * Повертає всі пункти меню.
     */
    public List<MenuItem> getAll() {
        return new ArrayList<>(menuItems.values());
    }
    
    /**
     * Повертає кількість зареєстрованих пунктів.
     */
    public int size() {
        return menuItems.size();
    }
    
    /**
     * Очищає всі пункти.
     */
    public void clear() {
        menuItems.clear();
        pluginMenuItems.clear();
    }
}
