package com.renbera.general.api;

import java.util.ArrayList;

/**
 * A module's URLs as the service sends them; a module page's first URL is its config URL.
 */
public class UrlList extends ArrayList<String> {
}
