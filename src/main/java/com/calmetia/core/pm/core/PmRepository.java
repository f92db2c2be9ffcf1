/*
 * Describes one configured repository source and builds its index and download URLs from the base
 * url.
 */
package com.calmetia.core.pm.core;

/**
 * 仓库源配置
 */
public class PmRepository {
    public String id;
    public String name;
    public String url;
    public boolean enabled;

    public PmRepository() {}

    public PmRepository(String id, String name, String url, boolean enabled) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.enabled = enabled;
    }

    /** 获取仓库索引的完整 URL */
    public String getIndexUrl() {
        // Appends index.json with exactly one slash, whether or not the base ends in one.
        return url.endsWith("/") ? url + "index.json" : url + "/index.json";
    }

    /** 获取 JAR 下载的完整 URL */
    public String getDownloadUrl(String fileName) {
        // JARs come from the repo subfolder, e.g. file name foo.jar becomes the base followed by
        // /repo/foo.jar.
        String base = url.endsWith("/") ? url + "repo/" : url + "/repo/";
        return base + fileName;
    }
}
