package com.renbera.general;

import android.content.Intent;
import android.os.Bundle;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.helpers.EncryptionUtility;

/**
 * The launcher: shows the boot screen while the service's public key, the push registration and
 * the app configuration are fetched, then opens home, and the module of a notification's
 * "module_id" extra over it.
 */
public class Main extends ScreenshotActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created now, so that the key has arrived before the first payload is encrypted.
        EncryptionUtility.getInstance(this);

        ApplicationHandler application = (ApplicationHandler) getApplication();
        if (application.gcmIsRegistered().equals(ApplicationHandler.GCM_IS_NULL)) {
            application.gcmRegistration();
        }

        ConfigurationManager.getInstance(this).refresh(new Runnable() {
            @Override
            public void run() {
                openHome();
            }
        });
    }

    /**
     * Opens the home of the configuration's layout as the drawer's home button does: "tile" and
     * "tile-full" open HomeActivity, any other layout HomeHorizontalActivity.
     */
    private void openHome() {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(this);
        HomeInfo homeInfo = configurationManager.getHomeInfo();
        String prefLayout = homeInfo.getPrefLayoutStyle();
        boolean tiles = prefLayout.equals("tile") || prefLayout.equals("tile-full");
        Intent homeIntent = new Intent(this, tiles ? HomeActivity.class : HomeHorizontalActivity.class);
        homeIntent.putExtra(A3BannerNotificationActivity.CONFIG_HEADER, homeInfo.getHeaderBannerLogo());
        startActivity(homeIntent);

        String moduleId = getIntent().getStringExtra("module_id");
        for (MyModule module : configurationManager.modules) {
            if (module.getModuleId().equals(moduleId) && AppSupport.moduleIsSupported(module)) {
                Intent moduleIntent = AppSupport.pairModuleIntent(module, this);
                moduleIntent.putExtra(BaseModule.MODULE_ID_KEY, module.getModuleId());
                moduleIntent.putExtra(BaseModule.MODULE_NAME_KEY, module.getModuleName());
                startActivity(moduleIntent);
            }
        }
        finish();
    }
}
