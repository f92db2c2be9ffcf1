/*
 * Holds the process-wide settings: the work directory, the plugin directory and free-form
 * key/value properties read from calmetia.properties. The single instance starts from defaults
 * under user.dir, lets values in the file override them, then creates the plugin directory. Each
 * setter changes the in-memory value and then rewrites the whole file through saveConfig.
 */
package com.calmetia.host.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * 应用程序配置管理器
 */
public class AppConfig {
    private static final String CONFIG_FILE_NAME = "calmetia.properties";
    private static final String DEFAULT_PLUGIN_DIR = "plugins";
    /**
     * Read once when the class loads, so later changes to user.dir do not move the defaults.
     */
    private static final String DEFAULT_WORK_DIR = System.getProperty("user.dir");

    private Properties properties = new Properties();
    private Path configFilePath;
    private Path pluginDir;
    private Path workDir;

    private static AppConfig instance;

    private AppConfig() {
        // 默认配置
        this.workDir = Paths.get(DEFAULT_WORK_DIR);
        this.pluginDir = workDir.resolve(DEFAULT_PLUGIN_DIR);
        // The config file path is fixed here from user.dir; a work.dir value loaded later from the
        // file does not move it.
        this.configFilePath = workDir.resolve(CONFIG_FILE_NAME);

        // 加载配置文件
        loadConfig();

        // 确保插件目录存在
        ensurePluginDir();
    }

    /**
     * 获取配置管理器实例
     */
    public static synchronized AppConfig getInstance() {
        // Created on first call, under the class lock; that call reads the file and may create the
        // plugin directory.
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * 加载配置文件
     */
    private void loadConfig() {
        File configFile = configFilePath.toFile();
        // A missing file keeps the defaults; a read error is only logged and startup goes on.
        if (configFile.exists()) {
            try (FileInputStream fis = new FileInputStream(configFile)) {
                properties.load(fis);
            } catch (IOException e) {
                System.err.println("加载配置文件失败: " + e.getMessage());
            }
        }

        // 覆盖配置
        String pluginDirStr = properties.getProperty("plugin.dir");
        if (pluginDirStr != null && !pluginDirStr.isEmpty()) {
            // Used as given, not resolved against workDir; the plugin directory was already
            // derived from the default work dir, so setting only work.dir, say to /srv/ct, still
            // leaves plugins under <user.dir>/plugins.
            pluginDir = Paths.get(pluginDirStr);
        }

        String workDirStr = properties.getProperty("work.dir");
        if (workDirStr != null && !workDirStr.isEmpty()) {
            workDir = Paths.get(workDirStr);
        }
    }

    /**
     * 保存配置文件
     */
    public void saveConfig() {
        // After any save the file holds plugin.dir and work.dir explicitly, even if they were only
        // defaults.
        properties.setProperty("plugin.dir", pluginDir.toString());
        properties.setProperty("work.dir", workDir.toString());

        try (FileOutputStream fos = new FileOutputStream(configFilePath.toFile())) {
            properties.store(fos, "CalmeTia Configuration");
        } catch (IOException e) {
            System.err.println("保存配置文件失败: " + e.getMessage());
        }
    }

    /**
     * 确保插件目录存在
     */
    private void ensurePluginDir() {
        File dir = pluginDir.toFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 获取插件目录
     */
    public Path getPluginDir() {
        return pluginDir;
    }

    /**
     * 设置插件目录
     */
    public void setPluginDir(Path pluginDir) {
        this.pluginDir = pluginDir;
        ensurePluginDir();
        saveConfig();
    }

    /**
     * 获取工作目录
     */
    public Path getWorkDir() {
        return workDir;
    }

    /**
     * 设置工作目录
     */
    public void setWorkDir(Path workDir) {
        this.workDir = workDir;
        saveConfig();
    }

    /**
     * 获取配置文件路径
     */
    public Path getConfigFilePath() {
        return configFilePath;
    }

    /**
     * 获取属性值
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * 获取属性值（带默认值）
     */
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * 设置属性值
     */
    public void setProperty(String key, String value) {
        // Each call rewrites the file, so setting n keys costs n full writes.
        properties.setProperty(key, value);
        saveConfig();
    }
}
