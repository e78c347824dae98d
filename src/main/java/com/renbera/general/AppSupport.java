package com.renbera.general;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.renbera.modules.checkin.CheckinActivity;
import com.renbera.modules.modulepage.ModulePageActivity;
import com.renbera.modules.profile.ProfileActivity;

/**
 * Pairs the configuration's modules with the screens of this app.
 */
public class AppSupport {

    /**
     * A module is supported when this app has a screen for its type.
     */
    public static boolean moduleIsSupported(MyModule module) {
        return screenFor(module) != null;
    }

    /**
     * The Intent that opens the module's screen with the extras it reads, or null when the
     * module's type has no screen here.
     */
    public static Intent pairModuleIntent(MyModule module, Context context) {
        Class<?> screen = screenFor(module);
        if (screen == null) {
            return null;
        }
        Intent intent = new Intent(context, screen);
        intent.putExtra(A3BannerNotificationActivity.CONFIG_TITLE, module.getModuleTitle());
        if (screen == ModulePageActivity.class) {
            intent.putExtra(ModulePageActivity.MODULE_PAGE_CONFIG_URL, module.getModuleUrls().get(0));
        }
        return intent;
    }

    private static Class<?> screenFor(MyModule module) {
        switch (String.valueOf(module.getModuleType())) {
            case "checkin":
                return CheckinActivity.class;
            case "modulepage":
                return ModulePageActivity.class;
            case "profile":
                return ProfileActivity.class;
            default:
                return null;
        }
    }

    public static String parseHTMLToString(String html) {
        return Html.fromHtml(html).toString();
    }
}
