/*
 * Keeps plugin GUI components in two maps that must stay in step: one keyed by the plugin id and
 * component id joined with a colon for direct lookup, and one grouping the same component objects
 * into a list per plugin so a whole plugin can be dropped at once. Registering, unregistering and
 * clearing each update both maps.
 */
package com.calmetia.core.plugin;

import com.calmetia.plugin.api.gui.GUIComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Реєстр GUI-компонентів плагінів.
 */
public class GUIRegistry {
    
    /**
     * Keyed by pluginId, a colon and the component id, so plugin "notes" with component "panel"
     * gives "notes:panel"; a later component with the same key replaces the earlier one.
     */
    private final Map<String, GUIComponent> components = new ConcurrentHashMap<>();
    private final Map<String, List<GUIComponent>> pluginComponents = new ConcurrentHashMap<>();
    
    /**
     * Реєструє GUI-компонент.
     */
    public void registerComponent(GUIComponent component) {
        String key = component.getPluginId() + ":" + component.getId();
        components.put(key, component);
        
        // The per-plugin list is appended to even when the key already existed, so registering the
        // same id twice leaves one lookup entry but two list entries.
        pluginComponents.computeIfAbsent(component.getPluginId(), k -> new ArrayList<>()).add(component);
    }
    
    /**
     * Видаляє GUI-компонент.
     */
    public void unregisterComponent(String pluginId, String componentId) {
        String key = pluginId + ":" + componentId;
        components.remove(key);
        
        List<GUIComponent> plugCompList = pluginComponents.get(pluginId);
        if (plugCompList != null) {
            // Drops every list entry with that id; the plugin's list stays in the map even if it
            // becomes empty.
            plugCompList.removeIf(c -> c.getId().equals(componentId));
        }
    }
    
    /**
     * Видаляє всі GUI-компоненти плагіна.
     */
    public void unregisterByPlugin(String pluginId) {
        // Taking the plugin's list out first yields the ids whose composite keys are then removed
        // from the lookup map.
        List<GUIComponent> plugComps = pluginComponents.remove(pluginId);
        if (plugComps != null) {
            for (GUIComponent comp : plugComps) {
                String key = pluginId + ":" + comp.getId();
                components.remove(key);
            }
        }
    }
    
    /**
     * Отримує GUI-компонент.
     */
    public GUIComponent getComponent(String pluginId, String componentId) {
        String key = pluginId + ":" + componentId;
        return components.get(key);
    }
    
    /**
     * Повертає всі GUI-компоненти плагіна.
     */
    public List<GUIComponent> getByPlugin(String pluginId) {
        // Returns the stored list itself rather than a copy, or an immutable empty list for an
        // unknown plugin.
        return pluginComponents.getOrDefault(pluginId, Collections.emptyList());
    }
    
    /**
     * Повертає всі GUI-компоненти.
     */
    public List<GUIComponent> getAll() {
        return new ArrayList<>(components.values());
    }
    
    /**
     * Повертає кількість зареєстрованих компонентів.
     */
    public int size() {
        return components.size();
    }
    
    /**
     * Очищає всі компоненти.
     */
    public void clear() {
        components.clear();
        pluginComponents.clear();
    }
}
