/*
 * Builds a home screen from the shared configuration. The layout comes from homeLayout, which a
 * subclass overrides. Flurry is started at most once per process with the configuration's Android
 * key. Then one tile per supported module is inflated into the home_tiles container, and each tile
 * opens its module's screen.
 */
package com.renbera.general;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.flurry.android.FlurryAgent;

/**
 * Home as a grid of tiles, one for each supported module of the configuration; a tap opens the
 * module's screen.
 */
public class HomeActivity extends A3BannerNotificationActivity {

    /**
     * Set once Flurry has been started on the configuration's Android key.
     */
    public static boolean hasAndroidFlurry = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // homeLayout is applied first so that the subclass's layout is in place before
        // findViewById looks up home_tiles.
        setContentView(homeLayout());
        setTitle();
        setHeaderImage();

        ConfigurationManager configurationManager = ConfigurationManager.getInstance(this);
        String flurryKey = configurationManager.getHomeInfo().getAnalyticsAndroid();
        // The static flag keeps Flurry from being built again when home is created anew; a null or
        // empty key skips it.
        if (!hasAndroidFlurry && flurryKey != null && !flurryKey.equals("")) {
            new FlurryAgent.Builder().build(this, flurryKey);
            hasAndroidFlurry = true;
        }

        ViewGroup tiles = (ViewGroup) findViewById(R.id.home_tiles);
        for (final MyModule module : configurationManager.modules) {
            // Unsupported modules get no tile, so pairModuleIntent in the click handler does not
            // return null for a tapped tile.
            if (AppSupport.moduleIsSupported(module)) {
                // Inflated against the container for its layout params but not attached, so it is
                // filled in before addView.
                View tile = getLayoutInflater().inflate(R.layout.home_tile, tiles, false);
                ((TextView) tile.findViewById(R.id.home_tile_title)).setText(module.getModuleTitle());
                CommonUtilities.getImageLoader(this).displayImage(module.getModuleTile(), (ImageView) tile.findViewById(R.id.home_tile_image));
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(AppSupport.pairModuleIntent(module, HomeActivity.this));
                    }
                });
                tiles.addView(tile);
            }
        }
    }

    /**
     * Overridden by HomeHorizontalActivity to give the row layout.
     */
    protected int homeLayout() {
        return R.layout.home_activity;
    }
}
