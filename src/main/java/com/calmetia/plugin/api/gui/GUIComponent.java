/*
 * Holds one plugin GUI entry: identifiers, title and type, the owning plugin, an AWT component, an
 * optional launcher and an ordering number, all fixed at construction. Getters expose only id,
 * type, title, pluginId and launcher. hasLauncher() reports whether launcher is non-null, and the
 * detail window uses it to decide whether to offer an open button.
 */
package com.calmetia.plugin.api.gui;

import java.awt.Component;

/**
 * 插件注册的 GUI 组件；launcher 在 Swing 线程上打开它。
 */
public class GUIComponent {
    private final String id;
    private final String type;
    private final String title;
    private final String pluginId;
    private final String pluginName;
    private final Component component;
    private final Runnable launcher;
    private final int order;

    public GUIComponent(String id, String type, String title, String pluginId, String pluginName,
                        Component component, Runnable launcher, int order) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.pluginId = pluginId;
        this.pluginName = pluginName;
        this.component = component;
        this.launcher = launcher;
        this.order = order;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getPluginId() { return pluginId; }
    public boolean hasLauncher() { return launcher != null; }
    public Runnable getLauncher() { return launcher; }
}
