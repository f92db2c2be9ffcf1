/*
 * Sends info, warn and error messages either to a plugin context or to a named java.util.logging
 * Logger. The constructor decides which: it sets exactly one of the two fields and leaves the
 * other null. Each method tries the context first and otherwise maps warn to Logger.warning and
 * error to Logger.severe.
 */
package com.calmetia.plugin.api;

import java.util.logging.Logger;

/**
 * 插件日志：有上下文时经 {@link PluginContext#log} 输出，否则按名称写入 java.util.logging。
 */
public class PluginLogger {

    private final PluginContext context;
    private final Logger logger;

    public PluginLogger(PluginContext context) {
        this.context = context;
        this.logger = null;
    }

    public PluginLogger(String name) {
        this.context = null;
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        if (context != null) context.logInfo(message);
        else logger.info(message);
    }

    public void warn(String message) {
        if (context != null) context.logWarn(message);
        else logger.warning(message);
    }

    public void error(String message) {
        if (context != null) context.logError(message);
        else logger.severe(message);
    }
}
