package com.renbera.general;

/**
 * Home as one horizontal row of tiles, for the layouts other than "tile" and "tile-full".
 */
public class HomeHorizontalActivity extends HomeActivity {

    @Override
    protected int homeLayout() {
        return R.layout.home_horizontal_activity;
    }
}
