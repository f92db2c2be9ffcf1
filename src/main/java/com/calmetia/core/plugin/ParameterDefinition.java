/*
 * Core-package subclass that adds nothing to the API parameter definition; both constructors pass
 * their arguments straight to the matching superclass constructor.
 */
package com.calmetia.core.plugin;

/**
 * Визначення параметра команди.
 */
public class ParameterDefinition extends com.calmetia.plugin.api.ParameterDefinition {
    
    public ParameterDefinition(String name, String type, String description, boolean required, String defaultValue) {
        super(name, type, description, required, defaultValue);
    }
    
    public ParameterDefinition(String name, String type, String description, boolean required) {
        super(name, type, description, required);
    }
}
