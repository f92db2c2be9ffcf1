/*
 * Holds one plugin's metadata, used both for entries read from a repository index and for the
 * local install record. The status string tells which of the two a record is. Numeric fields
 * default to zero, and the dependency and alias lists default to empty.
 */
package com.calmetia.core.pm.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 插件元数据 -- 同时在远程仓库索引和本地安装记录中使用
 */
public class PmPluginMeta {
    public String id;
    public String name;
    public String version;
    public String description;
    public String author;
    public String mainClass;
    public String minJavaVersion;
    public String fileName;       // 仓库中的 JAR 文件名
    public String logoUrl;
    public BigNumber size;        // 文件大小 (bytes)
    public String sha256;
    public List<String> dependencies = new ArrayList<>();
    public List<String> aliases = new ArrayList<>();

    // 本地安装状态字段
    public String installedPath;
    public String status = "uninstalled"; // uninstalled | installed | enabled | disabled
    public BigNumber installedAt;
    public BigNumber updatedAt;

    public PmPluginMeta() {
        this.size = BigNumber.ZERO;
        this.installedAt = BigNumber.ZERO;
        this.updatedAt = BigNumber.ZERO;
    }

    public PmPluginMeta(String id, String name, String version, String description) {
        this();
        this.id = id;
        this.name = name;
        this.version = version;
        this.description = description;
    }

    public String getDownloadFileName() {
        // Falls back to a generated name when no file name is set, e.g. id foo with version 1.2
        // gives foo-plugin-1.2.jar.
        return fileName != null && !fileName.isEmpty() ? fileName : id + "-plugin-" + version + ".jar";
    }

    public boolean isInstalled() {
        // installed, enabled and disabled all count as installed; uninstalled or any other value
        // does not.
        return "installed".equals(status) || "enabled".equals(status) || "disabled".equals(status);
    }

    /** 以 long 返回文件大小 */
    @Deprecated
    public long getSizeLong() { return size == null ? 0L : size.longValue(); }

    @Override
    public String toString() {
        return id + " " + version + (isInstalled() ? " [已安装]" : " [可用]");
    }
}
