package com.calmetia.core.plugin;

/**
 * 插件健康状态
 * 定义插件的健康程度级别
 * <p>
 * 状态说明：
 * <ul>
 *   <li>HEALTHY - 健康状态，插件正常运行</li>
 *   <li>DEGRADED - 降级状态，插件正在加载或初始化</li>
 *   <li>UNHEALTHY - 不健康状态，插件已失败、正在停止或已停止</li>
 *   <li>NOT_FOUND - 未找到，插件状态未知</li>
 * </ul>
 */
public enum PluginHealth {

    /**
     * 健康状态 - 插件正常运行
     */
    HEALTHY,

    /**
     * 降级状态 - 插件正在加载或初始化
     */
    DEGRADED,

    /**
     * 不健康状态 - 插件已失败、正在停止或已停止
     */
    UNHEALTHY,

    /**
     * 未找到 - 插件状态未知
     */
    NOT_FOUND;

    /**
     * 根据插件状态获取健康状态
     *
     * @param state 插件状态
     * @return 健康状态
     */
    public static PluginHealth fromState(PluginState state) {
        // A null state maps to NOT_FOUND instead of throwing.
        if (state == null) {
            return NOT_FOUND;
        }
        
        return switch (state) {
            case ACTIVE -> HEALTHY;
            case LOADING, LOADED, INITIALIZING -> DEGRADED;
            case FAILED, STOPPING, STOPPED -> UNHEALTHY;
            // Any state not listed above, including one added later, maps to NOT_FOUND.
            default -> NOT_FOUND;
        };
    }
}
