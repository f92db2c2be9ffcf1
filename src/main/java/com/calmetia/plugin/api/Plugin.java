package com.calmetia.plugin.api;

import java.util.List;

/**
 * 插件接口：每个插件的主类都实现它，宿主按 onLoad → onLoaded → onUnload 的顺序调用。
 */
public interface Plugin {

    String getPluginId();

    String getName();

    String getVersion();

    String getDescription();

    String getAuthor();

    /**
     * Optional metadata: an empty website by default, and no aliases from getAliases below.
     */
    default String getWebsite() { return ""; }

    /** 主命令的别名 */
    default List<String> getAliases() { return List.of(); }

    /** 插件加载：注册命令、菜单项和 GUI 组件 */
    void onLoad(PluginContext context);

    /** onLoad 成功之后调用 */
    default void onLoaded() { }

    /** 插件卸载 */
    void onUnload();
}
