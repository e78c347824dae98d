package launcher;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import appservice.AppService;

/**
 * The start: launches the app's launcher screen under Robolectric against the app service
 * stand-in, follows the screens it opens, then prints the texts of the screen it lands on and
 * saves a picture of it as target/screen.png.
 */
@RunWith(HttpRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppService service = AppService.start();
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e36");
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.renbera.general", "com.renbera.general.Main");
            Activity screen = Device.start(launcher);
            for (Activity next = Device.next(screen); next != null; next = Device.next(screen)) {
                screen = next;
            }
            System.out.println("screen: " + screen.getClass().getSimpleName());
            for (String text : Device.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            Device.savePng(screen, "target/screen.png");
        } finally {
            service.stop();
        }
    }
}
