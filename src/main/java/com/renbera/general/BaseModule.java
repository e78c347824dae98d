package com.renbera.general;

/**
 * Extras that every module screen is started with.
 */
public class BaseModule {
    public static final String MODULE_ID_KEY = "com.renbera.module.id";
    public static final String MODULE_NAME_KEY = "com.renbera.module.name";
}
