package com.renbera.general.api;

import java.util.HashMap;

/**
 * A module's details as the service sends them, by name.
 */
public class ItemDetails extends HashMap<String, String> {
}
