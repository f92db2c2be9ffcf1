package com.calmetia.core.plugin;

/**
 * Exception thrown when attempting to register a plugin with a duplicate pluginId.
 */
public class DuplicatePluginException extends RuntimeException {
    
    /**
     * Unchecked, so registration methods can throw it without declaring it.
     */
    public DuplicatePluginException(String message) {
        super(message);
    }
    
    public DuplicatePluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
