package com.calmetia.core.plugin;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ClassLoader для ізоляції плагінів.
 * 
 * Відповідає за:
 * - Завантаження JAR файлів плагінів через URLClassLoader
 * - Ізоляцію з іншими плагінами
 * - Спільні пакети для Plugin API
 */
public class PluginClassLoader extends URLClassLoader {
    
    /**
     * Matched by prefix, so "com.calmetia.plugin.api" also covers its subpackages such as api.gui
     * and api.menu.
     */
    private static final Set<String> SHARED_PACKAGES = ConcurrentHashMap.newKeySet();
    
    static {
        SHARED_PACKAGES.add("com.calmetia.plugin.api");
        SHARED_PACKAGES.add("com.calmetia.plugin.api.event");
        // Core Java classes always come from the parent, so a plugin JAR cannot supply its own
        // copies.
        SHARED_PACKAGES.add("java.");
        SHARED_PACKAGES.add("javax.");
    }
    
    private final String pluginName;
    
    /**
     * Конструктор.
     */
    public PluginClassLoader(URL[] urls, ClassLoader parent, String pluginName) {
        super(urls, parent);
        this.pluginName = pluginName;
    }
    
    /**
     * Спільні пакети завантажуються через батьківський ClassLoader,
     * решта класів спочатку шукається в JAR плагіна.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The per-name lock and findLoadedClass keep one definition per name, since defining a
        // class twice in one loader throws LinkageError.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loadedClass = findLoadedClass(name);
            if (loadedClass != null) {
                return loadedClass;
            }
            
            for (String sharedPackage : SHARED_PACKAGES) {
                if (name.startsWith(sharedPackage)) {
                    // Host and plugins then share the same Class objects for the API types.
                    return super.loadClass(name, resolve);
                }
            }
            
            try {
                // Child-first: the plugin JAR is searched before the parent.
                Class<?> clazz = findClass(name);
                if (resolve) {
                    resolveClass(clazz);
                }
                return clazz;
            } catch (ClassNotFoundException e) {
                // Classes not found in the JAR, such as host classes, fall back to normal parent
                // delegation.
                return super.loadClass(name, resolve);
            }
        }
    }
    
    /**
     * Повертає ім'я плагіна, який завантажив цей ClassLoader.
     */
    public String getPluginName() {
        return pluginName;
    }
    
    @Override
    public void close() throws IOException {
        super.close();
    }
}
