package com.renbera.general.api;

/**
 * Background images of the app settings; the service sends none that the screens read.
 */
public class Backgrounds {
}
