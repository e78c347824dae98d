package com.renbera.helpers;

/**
 * A dotted version number such as "20.4.0"; anything else reads as an empty version.
 */
public class DotVersion {

    private final String version;

    public DotVersion(String version) {
        this.version = version != null && version.matches("\\d+(\\.\\d+)*") ? version : "";
    }

    public String getVersion() {
        return version;
    }
}
