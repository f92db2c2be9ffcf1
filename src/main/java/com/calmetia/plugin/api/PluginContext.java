/*
 * Declares the services the host gives a plugin: identity and directories, level-tagged logging,
 * command registration with optional usage and parameter definitions, menu and GUI registration,
 * resources from the plugin jar, and asynchronous or time-limited execution. Only the four log
 * helpers have bodies here. Each passes a fixed level string to log, so an implementation writes
 * one log method and gets all four. Everything else is left to the host class that implements it.
 */
package com.calmetia.plugin.api;

import com.calmetia.plugin.api.event.EventBus;
import com.calmetia.plugin.api.gui.GUIComponent;
import com.calmetia.plugin.api.menu.MenuItem;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 宿主为插件提供的服务：命令、菜单、GUI、资源、日志、事件总线与异步执行。
 */
public interface PluginContext {

    String getPluginName();

    String getPluginId();

    EventBus getEventBus();

    Path getPluginDataDir();

    Path getPluginDir();

    /** level: INFO / WARN / ERROR / DEBUG */
    void log(String level, String message);

    default void logInfo(String message) { log("INFO", message); }

    default void logWarn(String message) { log("WARN", message); }

    default void logError(String message) { log("ERROR", message); }

    default void logDebug(String message) { log("DEBUG", message); }

    // ==================== 命令 ====================

    void registerCommand(String name, String description, Consumer<String[]> executor);

    /**
     * The overloads differ only in how much is supplied: the usage text, then also a list of
     * parameter definitions.
     */
    void registerCommand(String name, String description, String usage, Consumer<String[]> executor);

    void registerCommand(String name, String description, String usage, Consumer<String[]> executor,
                         List<ParameterDefinition> parameters);

    /**
     * Takes the same command name that was given at registration.
     */
    void unregisterCommand(String commandName);

    boolean isCommandRegistered(String commandName);

    // ==================== 菜单与 GUI ====================

    void registerMenuItem(MenuItem menuItem);

    void unregisterMenuItem(String menuItemId);

    void registerGUIComponent(GUIComponent component);

    /**
     * Takes the component id alone; the context already knows which plugin is asking.
     */
    void unregisterGUIComponent(String componentId);

    void showGUI(String componentId);

    /**
     * Returns the GUI components registered for this plugin.
     */
    List<GUIComponent> listGUIComponents();

    // ==================== 资源 ====================

    /** 读取插件 JAR 内的资源，不存在时返回 null */
    InputStream getResourceAsStream(String resourcePath);

    Path getResourcePath(String resourceName);

    // ==================== 异步执行 ====================

    <T> CompletableFuture<T> executeAsync(Supplier<T> task);

    <T> CompletableFuture<T> executeAsync(long timeout, TimeUnit unit, Supplier<T> task);

    <T> T executeWithTimeout(long timeout, TimeUnit unit, Supplier<T> task) throws TimeoutException;

    boolean isEnabled();

    /**
     * The flag read by isEnabled(); the interface leaves to the host what being disabled changes.
     */
    void setEnabled(boolean enabled);
}
