/*
 * A process-wide factory, null until setInstance is called, holding one converter.
 */
package com.evbevex.license;

/**
 * Stand-in for the licence library's holder of the converter the decoder uses
 * (com.evbevex.license.AtlassianLicenseConverterFactory).
 */
public class AtlassianLicenseConverterFactory {
    private static AtlassianLicenseConverterFactory instance;

    private final AtlassianLicenseConverter converter;

    public AtlassianLicenseConverterFactory(AtlassianLicenseConverter converter) {
        this.converter = converter;
    }

    public static synchronized void setInstance(AtlassianLicenseConverterFactory factory) {
        instance = factory;
    }

    public static synchronized AtlassianLicenseConverterFactory getInstance() {
        return instance;
    }

    public AtlassianLicenseConverter getConverter() {
        return converter;
    }
}
