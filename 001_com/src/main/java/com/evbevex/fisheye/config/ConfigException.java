package com.evbevex.fisheye.config;

/**
 * A problem with the configuration: config.xml that does not parse or validate, or a setting that
 * cannot be used.
 */
public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
