package com.calmetia.core.plugin;

/**
 * 插件生命周期状态枚举。
 */
public enum PluginState {
    /** 未加载。*/
    UNLOADED,
    /** 正在加载。*/
    LOADING,
    /** 已加载，尚未初始化。*/
    LOADED,
    /** 正在初始化。*/
    INITIALIZING,
    /** 运行中。*/
    ACTIVE,
    /** 正在停止。*/
    STOPPING,
    /** 已停止。*/
    STOPPED,
    /** 故障状态。*/
    FAILED
}
