package com.atlassian.plugin.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the plugin framework's Spring marker (com.atlassian.plugin.spring.AvailableToPlugins):
 * marks a host bean as offered to plugins, optionally under the interface given as value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AvailableToPlugins {
    Class value() default Void.class;
}
