package com.renbera.general;

import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Helper class providing methods and constants common to other classes in the
 * app.
 */
public final class CommonUtilities {

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCM";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.renbera.connectionchurch_785.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers must filter on DISPLAY_MESSAGE_ACTION and read the text from EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    /**
     * Base URL of the app service.
     */

    public static String getBaseUrl(Context context) {
        // R.bool.inDev picks the host. Both URLs end in a slash so callers can append relative
        // paths.
        boolean inDev = context.getResources().getBoolean(R.bool.inDev);
        if (inDev) {
            return "https://dev.appservice.example/";
        }
        return "https://appservice.example/";
    }

    /**
     * Initialises the process-wide ImageLoader once. Later calls return it unchanged, so only the
     * first call's options apply: memory caching, a dot placeholder and a 100 ms fade-in.
     */
    public static ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .showImageOnLoading(R.drawable.dot)
                    .displayer(new FadeInBitmapDisplayer(100))
                    .build();
            // The configuration is built from the application context rather than the caller's
            // context.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(imageOptions).build();
            ImageLoader.getInstance().init(config);
        }
        return imageLoader;
    }

}
