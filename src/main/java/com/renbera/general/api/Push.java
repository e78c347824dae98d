package com.renbera.general.api;

/**
 * Push settings of the app settings; the service sends none that the screens read.
 */
public class Push {
}
