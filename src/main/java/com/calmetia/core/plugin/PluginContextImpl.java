/*
 * Gives one loaded plugin its view of the host. Each instance is built for a single plugin load
 * with the shared registries, event bus, directories, JAR path and sandbox. It forwards the
 * plugin's register and unregister calls to those registries, tagging entries with the plugin's id
 * or name. Command registration also keeps a count of non-"-gui" commands per plugin id in a
 * static map shared by all instances. It mirrors each command into the help registry and warns,
 * without refusing, when a plugin adds a second main command. Resources are read from the JAR or
 * plugin directory, and async work runs in the sandbox when it accepts tasks, otherwise on a new
 * daemon thread.
 */
package com.calmetia.core.plugin;

import com.calmetia.core.help.CommandSpec;
import com.calmetia.core.help.HelpCommandRegistry;
import com.calmetia.plugin.api.ParameterDefinition;
import com.calmetia.plugin.api.PluginContext;
import com.calmetia.plugin.api.event.EventBus;
import com.calmetia.plugin.api.gui.GUIComponent;
import com.calmetia.plugin.api.menu.MenuItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * 插件上下文实现 - 宿主系统为插件提供的服务接口实现
 *
 * 单启动器原则：
 * - 每个插件应只注册 1 个 CLI 主命令（非 -gui 后缀），可选 -gui 变体作为图形入口。
 * - 具体功能通过该命令的参数来区分。
 * - 注册额外主命令时仍会注册，但会输出警告。
 */
public class PluginContextImpl implements PluginContext {

    private static final Logger LOGGER = Logger.getLogger(PluginContextImpl.class.getName());

    /** 单启动器原则：记录每个插件已注册的主命令数量 */
    private static final Map<String, Integer> pluginCommandCounts = new ConcurrentHashMap<>();

    private final EventBus eventBus;
    private final Path pluginDataDir;
    /**
     * Base directory that getResourcePath resolves names against; when it is null that lookup
     * always returns null.
     */
    private final Path pluginDir;
    private final String pluginName;
    private final String pluginId;  // 插件唯一标识
    /**
     * The command, menu and GUI registries may be null: registration then logs an error and
     * returns, unregistration does nothing, and queries give false or an empty list. A null
     * parameter registry only skips parameter registration and removal.
     */
    private final CommandRegistry commandRegistry;
    private final ParameterRegistry parameterRegistry;
    private final MenuRegistry menuRegistry;
    private final GUIRegistry guiRegistry;
    /**
     * JAR the plugin came from; getResourceAsStream returns null for every path when this is null
     * or the file no longer exists.
     */
    private final Path jarPath;
    /**
     * When null, or when it rejects a task, executeAsync falls back to a new daemon thread per
     * task.
     */
    private final PluginSandbox sandbox;
    /**
     * Volatile so that a change made by setEnabled on one thread is seen by isEnabled on any
     * other; every new context starts enabled.
     */
    private volatile boolean enabled;

    /**
     * Stores every collaborator as passed, with no null checks, then resets this plugin id's
     * main-command count and creates the data directory. The reset acts on the shared static map,
     * so it also clears the count that any older context for the same id would see.
     */
    public PluginContextImpl(EventBus eventBus,
                           Path pluginDataDir,
                           Path pluginDir,
                           String pluginName,
                           String pluginId,
                           CommandRegistry commandRegistry,
                           ParameterRegistry parameterRegistry,
                           MenuRegistry menuRegistry,
                           GUIRegistry guiRegistry,
                           Path jarPath,
                           PluginSandbox sandbox) {
        this.eventBus = eventBus;
        this.pluginDataDir = pluginDataDir;
        this.pluginDir = pluginDir;
        this.pluginName = pluginName;
        this.pluginId = pluginId;
        this.commandRegistry = commandRegistry;
        this.parameterRegistry = parameterRegistry;
        this.menuRegistry = menuRegistry;
        this.guiRegistry = guiRegistry;
        this.jarPath = jarPath;
        this.sandbox = sandbox;
        this.enabled = true;
        // 新上下文即插件的一次新加载，主命令从零计数（重载前插件未必注销过命令）
        pluginCommandCounts.remove(pluginId);

        // 确保数据目录存在
        try {
            // A failure to create the directory is logged, so callers must not assume
            // getPluginDataDir exists.
            Files.createDirectories(pluginDataDir);
        } catch (Exception e) {
            logWarn("无法创建插件数据目录: " + pluginDataDir + " - " + e);
        }
    }

    @Override
    public String getPluginName() {
        return pluginName;
    }

    @Override
    public String getPluginId() {
        return pluginId;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public Path getPluginDataDir() {
        return pluginDataDir;
    }

    @Override
    public Path getPluginDir() {
        return pluginDir;
    }

    @Override
    public void log(String level, String message) {
        String fullMessage = "[" + pluginName + "] " + message;
        // Matching happens after upper-casing, so "warn" and "Warn" both log at WARNING, while any
        // other text, such as "warning" or "info", logs at INFO; every message is prefixed with
        // the plugin name in brackets.
        switch (level.toUpperCase()) {
            case "ERROR" -> LOGGER.log(Level.SEVERE, fullMessage);
            case "WARN" -> LOGGER.log(Level.WARNING, fullMessage);
            case "DEBUG" -> LOGGER.log(Level.FINE, fullMessage);
            default -> LOGGER.log(Level.INFO, fullMessage);
        }
    }

    // ==================== 命令相关 ====================

    @Override
    public void registerCommand(String name, String description, Consumer<String[]> executor) {
        // Delegates with null usage and no parameters, so the help entry later shows the default
        // "Usage: " followed by the name.
        registerCommand(name, description, null, executor, null);
    }
    
    @Override
    public void registerCommand(String name, String description, String usage, Consumer<String[]> executor) {
        registerCommand(name, description, usage, executor, null);
    }

    @Override
    public void registerCommand(String name, String description, String usage, Consumer<String[]> executor,
                                List<ParameterDefinition> parameters) {
        if (commandRegistry == null) {
            logError("CommandRegistry不可用，无法注册命令: " + name);
            return;
        }

        // 命令名格式不符合时仅输出警告，仍继续注册
        if (!isValidCommandName(name)) {
            logWarn("命令名格式建议使用 kebab-case 或 snake_case: '" + name + "', 插件: " + pluginId);
        }

        // 单启动器原则：每个插件仅允许 1 个主命令（-gui 变体不计入主命令数）
        boolean isGuiVariant = name.endsWith("-gui");
        // Only names ending exactly in "-gui", case-sensitive, skip the count. For example, a
        // first "convert" sets the count to 1. A later "export" logs the warning, is still
        // registered and raises the count to 2, while "convert-gui" leaves the count unchanged.
        if (!isGuiVariant) {
            int mainCmdCount = pluginCommandCounts.getOrDefault(pluginId, 0);
            if (mainCmdCount > 0) {
                logWarn("插件 " + pluginId + " 已注册主命令（" + mainCmdCount + " 个），" +
                        "每个插件仅允许 1 个主 CLI 命令。当前命令 '" + name + "' 将作为额外命令注册，" +
                        "建议合并到主命令中通过参数区分功能。");
            }
            pluginCommandCounts.put(pluginId, mainCmdCount + 1);
        }

        // 使用带插件ID的构造函数
        PluginCommand command = new PluginCommand(name, description, pluginName, pluginId, executor, isGuiVariant);
        command.setUsage(usage);

        // 注册参数
        if (parameters != null) {
            // Parameters go onto the command object and, when a parameter registry exists, are
            // also registered under the command name, the same key that unregisterCommand later
            // removes.
            for (ParameterDefinition param : parameters) {
                command.addParameter(param);
            }
            // 同时注册到ParameterRegistry
            if (parameterRegistry != null) {
                parameterRegistry.registerParameters(name, parameters);
            }
        }

        // The command is registered before its help entry is built, so a failure in the help step
        // below still leaves a working command that has no help entry.
        commandRegistry.register(command);
        // 插件命令注册后同步到 HelpCommandRegistry，以便 'help' CLI 命令可查询到。
        try {
            // The help category is "plugin:" plus the plugin id, and an absent or empty usage
            // becomes "Usage: " plus the name. Catching Throwable keeps any error from this step,
            // not only exceptions, from escaping registration.
            CommandSpec spec = CommandSpec.builder(name)
                    .description(description)
                    .category("plugin:" + pluginId)
                    .plugin(pluginId, pluginName)
                    .usage(usage != null && !usage.isEmpty() ? usage : "Usage: " + name)
                    .gui(isGuiVariant)
                    .build();
            HelpCommandRegistry.register(spec);
        } catch (Throwable t) {
            logError("HelpCommandRegistry.register 失败 [" + name + "]: " + t);
        }
        logDebug("已注册命令: " + name + (parameters != null ? " (" + parameters.size() + " 个参数)" : ""));
    }

    /** 命令名格式校验：首字符小写 a-z，其余 a-z0-9_-。 */
    private static boolean isValidCommandName(String name) {
        if (name == null || name.isEmpty()) return false;
        // For example "my-tool" and "run_2" pass, while "MyTool", "2run" and "-x" fail; a failure
        // only leads to a warning in registerCommand.
        return name.matches("^[a-z][a-z0-9_-]*$");
    }

    @Override
    public void unregisterCommand(String commandName) {
        if (commandRegistry != null) {
            // The command registry removes by plugin name, while the help registry below removes
            // by plugin id. For the count, returning null from computeIfPresent deletes the entry:
            // 2 becomes 1, and 1 becomes absent, which registerCommand reads as zero.
            commandRegistry.unregister(commandName, pluginName);
            // 主命令计数随之减少，插件重载后不再误报已有主命令
            if (!commandName.endsWith("-gui")) pluginCommandCounts.computeIfPresent(pluginId, (k, n) -> n > 1 ? n - 1 : null);
            // 同时移除参数注册与帮助条目
            if (parameterRegistry != null) {
                parameterRegistry.unregisterCommand(commandName);
            }
            HelpCommandRegistry.unregister(commandName, pluginId);
            logDebug("已卸载命令: " + commandName);
        }
    }

    @Override
    public boolean isCommandRegistered(String commandName) {
        return commandRegistry != null && commandRegistry.exists(commandName);
    }

    // ==================== 菜单相关 ====================

    @Override
    public void registerMenuItem(MenuItem menuItem) {
        if (menuRegistry == null) {
            logError("MenuRegistry不可用，无法注册菜单项");
            return;
        }
        menuRegistry.registerMenuItem(menuItem);
        logDebug("已注册菜单项: " + menuItem.getId());
    }

    @Override
    public void unregisterMenuItem(String menuItemId) {
        if (menuRegistry != null) {
            menuRegistry.unregisterMenuItem(pluginId, menuItemId);
            logDebug("已卸载菜单项: " + menuItemId);
        }
    }

    // ==================== GUI 相关 ====================

    @Override
    public void registerGUIComponent(GUIComponent component) {
        if (guiRegistry == null) {
            logError("GUIRegistry不可用，无法注册GUI组件");
            return;
        }
        guiRegistry.registerComponent(component);
        logDebug("已注册GUI组件: " + component.getId());
    }

    @Override
    public void unregisterGUIComponent(String componentId) {
        if (guiRegistry != null) {
            guiRegistry.unregisterComponent(pluginId, componentId);
            logDebug("已卸载GUI组件: " + componentId);
        }
    }

    @Override
    public void showGUI(String componentId) {
        if (guiRegistry == null) {
            logError("GUIRegistry不可用，无法启动GUI组件: " + componentId);
            return;
        }

        GUIComponent component = guiRegistry.getComponent(pluginId, componentId);
        if (component == null) {
            logError("未找到GUI组件: " + componentId);
            return;
        }

        if (!component.hasLauncher()) {
            logError("GUI组件 '" + componentId + "' 未配置启动器");
            return;
        }

        // 在EDT线程中启动GUI
        try {
            // invokeLater only queues the launcher on the Swing event thread and returns at once.
            // Errors thrown by the launcher itself therefore surface on that thread, not in this
            // catch, and the info log means the GUI was scheduled, not that it was shown.
            SwingUtilities.invokeLater(component.getLauncher());
            logInfo("启动GUI界面: " + component.getTitle());
        } catch (Exception e) {
            logError("启动GUI失败: " + e.getMessage());
        }
    }

    @Override
    public List<GUIComponent> listGUIComponents() {
        if (guiRegistry == null) {
            // Returns an empty immutable list rather than null when GUI support is absent.
            return List.of();
        }
        return guiRegistry.getByPlugin(pluginId);
    }

    // ==================== 资源相关 ====================

    @Override
    public InputStream getResourceAsStream(String resourcePath) {
        // Each call opens the JAR afresh and returns null when there is no JAR, the entry is
        // missing or reading fails. The caller gets an in-memory copy of the whole entry, so a
        // large resource is held fully in memory.
        if (jarPath == null || !Files.exists(jarPath)) {
            return null;
        }
        
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry entry = jar.getJarEntry(resourcePath);
            if (entry == null) {
                return null;
            }
            
            // JarFile关闭后其InputStream会失效，因此在关闭前读取所有内容
            try (InputStream in = jar.getInputStream(entry)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        } catch (IOException e) {
            logWarn("读取插件资源失败: " + resourcePath);
            return null;
        }
    }

    @Override
    public Path getResourcePath(String resourceName) {
        if (pluginDir != null) {
            // The name is resolved relative to the plugin directory, and the path is returned only
            // when a file or directory exists there; otherwise the result is null.
            Path resourcePath = pluginDir.resolve(resourceName);
            if (Files.exists(resourcePath)) {
                return resourcePath;
            }
        }
        return null;
    }

    // ==================== 异步执行相关 ====================

    @Override
    public <T> CompletableFuture<T> executeAsync(Supplier<T> task) {
        if (sandbox != null) {
            // 使用沙箱执行任务
            try {
                // The sandbox runs the task. The returned future is completed by a separate task
                // in the default async pool that blocks on the sandbox future. Any failure,
                // including the ExecutionException that carries the task's own exception, reaches
                // the caller wrapped in a RuntimeException.
                Future<T> future = sandbox.submit(task::get);
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        return future.get();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            } catch (RejectedExecutionException e) {
                // A rejected submission is treated as a closed sandbox, so the call falls through
                // to the thread-per-task path below instead of failing.
                logWarn("沙箱已关闭，使用默认线程池执行任务");
            }
        }
        
        // 降级方案：为任务创建独立的守护线程
        return CompletableFuture.supplyAsync(task, runnable -> {
            Thread t = new Thread(runnable, "plugin-executor-" + pluginName);
            t.setDaemon(true);
            t.start();
        });
    }
    
    @Override
    public <T> CompletableFuture<T> executeAsync(long timeout, TimeUnit unit, Supplier<T> task) {
        // orTimeout makes the returned future fail with a TimeoutException after the given time;
        // it does not stop the running task or the sandbox job.
        return executeAsync(task).orTimeout(timeout, unit);
    }
    
    @Override
    public <T> T executeWithTimeout(long timeout, TimeUnit unit, Supplier<T> task) throws TimeoutException {
        try {
            // Blocks the caller for at most the given time. A timeout is rethrown unchanged and
            // the task keeps running, while a failed task or an interrupted wait arrives wrapped
            // in a RuntimeException.
            return executeAsync(task).get(timeout, unit);
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Only flips the flag and logs; disabling does not unregister commands, menus or
        // components here.
        this.enabled = enabled;
        logInfo("插件" + (enabled ? "已启用" : "已禁用"));
    }
}
