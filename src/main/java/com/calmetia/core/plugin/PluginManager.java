/*
 * Loads, tracks and unloads plugins: the built-in pm plugin from the host's own code and each JAR
 * in the plugin directory. load checks for duplicates, the Java version range and dependencies,
 * then builds a class loader, sandbox and context and registers the plugin in the shared
 * GlobalRegistry. It then runs onLoad and onLoaded and moves the state through LOADING, LOADED,
 * INITIALIZING and ACTIVE, or to FAILED after undoing its work. Loaded resources are kept in load
 * order so unloadAll can release them in reverse. The constructor publishes each new manager as
 * the one getInstance returns.
 */
package com.calmetia.core.plugin;

import com.calmetia.core.event.SimpleEventBus;
import com.calmetia.core.pm.PmPlugin;
import com.calmetia.plugin.api.Plugin;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 插件管理器：加载内置插件 pm 与插件目录中的 JAR 插件，管理其生命周期。
 * <p>
 * 每个插件有自己的 PluginClassLoader（内置插件用宿主的）、PluginSandbox 与 PluginContextImpl，
 * 所有插件共用一个 SimpleEventBus 与一个 GlobalRegistry。
 */
public class PluginManager {

    /**
     * volatile makes a manager set by the constructor on one thread visible to getInstance on
     * another; each new manager replaces the previous one.
     */
    private static volatile PluginManager instance;

    private Path pluginDir;
    private final GlobalRegistry globalRegistry = new GlobalRegistry();
    private final SimpleEventBus eventBus = new SimpleEventBus();
    /** 已加载插件的运行资源，按加载顺序 */
    private final Map<String, Loaded> loaded = new LinkedHashMap<>();
    /**
     * States outlive unloading and failure, so an id can still report STOPPED or FAILED; the
     * concurrent map lets unsynchronized getters read it.
     */
    private final Map<String, PluginState> states = new ConcurrentHashMap<>();

    private static final class Loaded {
        /**
         * A null class loader marks the built-in plugin, and reloadPlugin relies on that.
         */
        final PluginClassLoader classLoader;  // 内置插件为 null
        final PluginSandbox sandbox;

        Loaded(PluginClassLoader classLoader, PluginSandbox sandbox) {
            this.classLoader = classLoader;
            this.sandbox = sandbox;
        }
    }

    public PluginManager(Path pluginDir) {
        this.pluginDir = pluginDir;
        instance = this;
    }

    /** 程序创建的插件管理器 */
    public static PluginManager getInstance() {
        return instance;
    }

    public Path getPluginDir() { return pluginDir; }

    public void setPluginDir(Path pluginDir) { this.pluginDir = pluginDir; }

    public GlobalRegistry getGlobalRegistry() { return globalRegistry; }

    public CommandRegistry getCommandRegistry() { return globalRegistry.getCommandRegistry(); }

    public PluginState getPluginState(String pluginId) { return states.get(pluginId); }

    public PluginHealth getPluginHealth(String pluginId) { return PluginHealth.fromState(states.get(pluginId)); }

    // ==================== 加载 ====================

    /** 内置 pm，再加载插件目录中的每个 JAR（依赖先于依赖者）；单个失败只报告 */
    public synchronized void loadDefaultPlugins() {
        try {
            // The built-in plugin is loaded first, so JARs that depend on pm find it already
            // registered.
            loadBuiltin();
        } catch (Exception e) {
            System.err.println("加载内置插件 pm 失败: " + e.getMessage());
        }
        List<PluginDescriptor> pending = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be read, and that case is
        // treated as no JARs.
        File[] jars = pluginDir.toFile().listFiles(f -> f.getName().toLowerCase().endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                pending.add(PluginDescriptor.fromJar(jar.toPath()));
            } catch (Exception e) {
                System.err.println("读取插件失败 [" + jar.getName() + "]: " + e.getMessage());
            }
        }
        // Sorting by id makes the load order repeatable among plugins whose dependencies become
        // met at the same time.
        pending.sort((a, b) -> a.getPluginId().compareTo(b.getPluginId()));
        boolean progress = true;
        // Passes repeat until one loads nothing. With pending [app, lib] where app needs lib, pass
        // 1 skips app and loads lib, pass 2 loads app, and pass 3 ends the loop. A failed load
        // still counts as progress, but the plugins that depend on it stay pending.
        while (progress) {
            progress = false;
            for (Iterator<PluginDescriptor> it = pending.iterator(); it.hasNext(); ) {
                PluginDescriptor d = it.next();
                if (d.getDependencies().stream().allMatch(globalRegistry::isPluginRegistered)) {
                    it.remove();
                    loadReported(d);
                    progress = true;
                }
            }
        }
        // 依赖始终缺失的插件：load 会给出原因
        pending.forEach(this::loadReported);
    }

    /**
     * A failure only prints a line, so one bad plugin does not stop the others.
     */
    private void loadReported(PluginDescriptor d) {
        try {
            load(d, null);
        } catch (Exception e) {
            System.err.println("加载插件失败 [" + d.getJarPath().getFileName() + "]: " + e.getMessage());
        }
    }

    /**
     * Unlike default loading, errors go back to the caller and no dependency ordering is done; the
     * dependencies must already be loaded.
     */
    public synchronized void loadPluginFromPath(Path jarPath) throws Exception {
        load(PluginDescriptor.fromJar(jarPath), null);
    }

    private void loadBuiltin() throws Exception {
        Plugin pm = new PmPlugin();
        // The host's code-source location, a JAR or a class directory, serves as the built-in
        // plugin's JAR path; going through a URI turns escapes such as %20 back into characters.
        Path hostJar = Paths.get(PmPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        load(PluginDescriptor.createBuiltin(pm.getPluginId(), pm.getName(), pm.getVersion(), pm.getAuthor(),
                PmPlugin.class.getName(), pm.getDescription(), pm.getWebsite(), null, List.of(),
                pm.getAliases(), hostJar), pm);
    }

    /** builtin 为 null 时从 descriptor 的 JAR 创建插件实例 */
    private void load(PluginDescriptor d, Plugin builtin) throws Exception {
        // Every check runs before any state is recorded, so a rejected plugin leaves no state
        // entry and nothing to undo.
        String id = d.getPluginId();
        if (globalRegistry.isPluginRegistered(id)) {
            throw new DuplicatePluginException("插件 '" + id + "' 已加载，不能重复加载");
        }
        // Only the feature release, such as "17", is compared; both bounds are inclusive because
        // only a strictly lower or higher result is rejected.
        String java = String.valueOf(Runtime.version().feature());
        if (d.getMinJavaVersion() != null && PluginDescriptor.compareVersion(java, d.getMinJavaVersion()) < 0) {
            throw new IllegalStateException("插件 '" + id + "' 需要 Java " + d.getMinJavaVersion() + " 及以上，当前为 Java " + java);
        }
        if (d.getMaxJavaVersion() != null && PluginDescriptor.compareVersion(java, d.getMaxJavaVersion()) > 0) {
            throw new IllegalStateException("插件 '" + id + "' 最高支持 Java " + d.getMaxJavaVersion() + "，当前为 Java " + java);
        }
        // Dependencies must already be registered, because load never loads them itself.
        List<String> missing = d.getDependencies().stream().filter(dep -> !globalRegistry.isPluginRegistered(dep)).toList();
        if (!missing.isEmpty()) {
            throw new IllegalStateException("插件 '" + id + "' 缺少依赖: " + String.join(", ", missing));
        }

        states.put(id, PluginState.LOADING);
        PluginClassLoader classLoader = null;
        PluginSandbox sandbox = null;
        try {
            Plugin plugin = builtin;
            if (plugin == null) {
                // The host's class loader is passed as the parent, so the plugin is built against
                // the same API classes as the host.
                classLoader = new PluginClassLoader(new URL[]{d.getJarPath().toUri().toURL()},
                        PluginManager.class.getClassLoader(), d.getName());
                // The main class needs a no-argument constructor; if it is missing, the exception
                // reaches the catch below, which closes the loader.
                Object instance = classLoader.loadClass(d.getMainClass()).getDeclaredConstructor().newInstance();
                if (!(instance instanceof Plugin)) {
                    throw new IllegalStateException("主类 " + d.getMainClass() + " 未实现 Plugin 接口");
                }
                plugin = (Plugin) instance;
            }
            sandbox = new PluginSandbox(id);
            // Each plugin gets a data directory named user.dir/plugin-data/<id>.
            PluginContextImpl context = new PluginContextImpl(eventBus,
                    Paths.get(System.getProperty("user.dir"), "plugin-data", id), d.getJarDir(), d.getName(), id,
                    globalRegistry.getCommandRegistry(), globalRegistry.getParameterRegistry(),
                    globalRegistry.getMenuRegistry(), globalRegistry.getGuiRegistry(), d.getJarPath(), sandbox);
            // The plugin is registered and its resources recorded before onLoad runs, so the catch
            // block can undo all of it if onLoad or onLoaded throws.
            globalRegistry.registerPlugin(plugin, d);
            loaded.put(id, new Loaded(classLoader, sandbox));
            states.put(id, PluginState.LOADED);

            states.put(id, PluginState.INITIALIZING);
            plugin.onLoad(context);
            // Descriptor aliases attach only to the plugin's first non-GUI command, and the break
            // stops after one. With no such command, the aliases are not registered.
            for (PluginCommand c : globalRegistry.getCommandRegistry().getByPluginId(id)) {
                if (c.isGuiCommand()) continue;
                for (String alias : d.getAliases()) globalRegistry.getCommandRegistry().registerAlias(alias, c.getName());
                break;
            }
            plugin.onLoaded();
            states.put(id, PluginState.ACTIVE);
            System.out.println("已加载插件: " + id + " v" + d.getVersion());
        } catch (Throwable t) {
            states.put(id, PluginState.FAILED);
            loaded.remove(id);
            globalRegistry.unregisterPlugin(id);
            if (sandbox != null) sandbox.shutdown();
            if (classLoader != null) classLoader.close();
            throw new IllegalStateException("插件 '" + id + "' 加载失败: " + t, t);
        }
    }

    // ==================== 卸载与重载 ====================

    public synchronized void unloadPlugin(String pluginId) {
        // An unknown id throws before any state changes.
        GlobalRegistry.RegisteredPlugin rp = globalRegistry.getRegisteredPlugin(pluginId);
        if (rp == null) {
            throw new IllegalArgumentException("插件未加载: " + pluginId);
        }
        states.put(pluginId, PluginState.STOPPING);
        try {
            // An onUnload failure is only reported, and the resources are released anyway.
            rp.getPlugin().onUnload();
        } catch (Throwable t) {
            System.err.println("插件 '" + pluginId + "' 卸载出错: " + t);
        }
        globalRegistry.unregisterPlugin(pluginId);
        Loaded l = loaded.remove(pluginId);
        if (l != null) {
            l.sandbox.shutdown();
            try {
                // Close errors are ignored so that the state still ends as STOPPED.
                if (l.classLoader != null) l.classLoader.close();
            } catch (Exception ignored) {
            }
        }
        states.put(pluginId, PluginState.STOPPED);
    }

    /** 从 JAR 重新加载；内置插件重新创建 */
    public synchronized void reloadPlugin(String pluginId) throws Exception {
        GlobalRegistry.RegisteredPlugin rp = globalRegistry.getRegisteredPlugin(pluginId);
        if (rp == null) {
            throw new IllegalArgumentException("插件未加载: " + pluginId);
        }
        // Read before unloading, because unloadPlugin removes the loaded entry. If the reload then
        // fails, the plugin stays unloaded.
        boolean isBuiltin = loaded.get(pluginId).classLoader == null;
        unloadPlugin(pluginId);
        if (isBuiltin) loadBuiltin();
        else loadPluginFromPath(rp.getDescriptor().getJarPath());
    }

    /** 卸载全部后重新加载默认插件：新装的 JAR 被加载，删除的消失 */
    public synchronized void reloadAllPlugins() {
        // loadDefaultPlugins rescans the directory, which is why newly installed JARs appear and
        // deleted ones do not.
        unloadAll();
        loadDefaultPlugins();
    }

    public synchronized void shutdown() {
        unloadAll();
        // The event bus is shut down only after every plugin has run onUnload.
        eventBus.shutdown();
    }

    /** 依赖者先于依赖卸载 */
    private void unloadAll() {
        List<String> ids = new ArrayList<>(loaded.keySet());
        // Unloading runs in reverse load order; default loading puts dependencies first, so their
        // dependents stop before them.
        for (int i = ids.size() - 1; i >= 0; i--) unloadPlugin(ids.get(i));
    }

    /** 已加载插件 JAR 的总字节数 */
    public long getTotalLoadedMemory() {
        // Sums the size of each plugin's JAR file as given by its descriptor, not heap usage.
        long total = 0;
        for (GlobalRegistry.RegisteredPlugin rp : globalRegistry.getAllPlugins()) {
            total += rp.getDescriptor().getJarSize();
        }
        return total;
    }
}
