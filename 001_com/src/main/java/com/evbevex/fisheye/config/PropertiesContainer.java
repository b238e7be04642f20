package com.evbevex.fisheye.config;

import com.evbevex.fisheye.config1.PropertiesType;

/**
 * A config element that may hold a properties element.
 */
public interface PropertiesContainer {
    boolean isSetProperties();

    PropertiesType getProperties();

    void unsetProperties();

    PropertiesType addNewProperties();
}
