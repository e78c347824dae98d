package com.renbera.general;

import com.renbera.general.api.Module;

/**
 * A module of the app configuration as the home screens and the drawer list it.
 */
public class MyModule extends Module {
}
