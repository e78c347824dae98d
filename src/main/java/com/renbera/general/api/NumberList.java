package com.renbera.general.api;

import java.util.ArrayList;

/**
 * A module's numbers as the service sends them.
 */
public class NumberList extends ArrayList<String> {
}
