/*
 * Holds one plugin menu entry (id, title, icon name, owner, action and order), all fixed at
 * construction. Getters expose only id, title, pluginId and action. The action may be null, and
 * the detail window then shows the item without a run button.
 */
package com.calmetia.plugin.api.menu;

/**
 * 插件注册的菜单项。
 */
public class MenuItem {
    private final String id;
    private final String title;
    private final String icon;
    private final String pluginId;
    private final String pluginName;
    private final Runnable action;
    private final int order;

    public MenuItem(String id, String title, String icon, String pluginId, String pluginName,
                    Runnable action, int order) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.pluginId = pluginId;
        this.pluginName = pluginName;
        this.action = action;
        this.order = order;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getPluginId() { return pluginId; }
    public Runnable getAction() { return action; }
}
