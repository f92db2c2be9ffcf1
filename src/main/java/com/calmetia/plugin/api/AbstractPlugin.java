/*
 * Stores the context from onLoad for getContext(); onUnload sets it back to null, so getContext()
 * returns null before loading and after unloading.
 */
package com.calmetia.plugin.api;

/**
 * 插件基类：保存宿主在 onLoad 时交给插件的上下文。
 */
public abstract class AbstractPlugin implements Plugin {

    private PluginContext context;

    @Override
    public void onLoad(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onUnload() {
        this.context = null;
    }

    public PluginContext getContext() {
        return context;
    }
}
