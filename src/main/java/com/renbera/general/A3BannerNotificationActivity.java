/*
 * A base activity that wraps each subclass layout in a shared frame with a right-side navigation
 * drawer and a connectivity banner. setContentView inflates the subclass layout into the frame and
 * looks up the banner views. onPostCreate then builds the drawer from the configured modules that
 * AppSupport supports and can pair with an intent. A receiver registered in onCreate listens for
 * "CONNECTION_STATE_CHANGED" broadcasts and shows a lost-connection or slow-connection banner, or
 * hides it when the connection is restored. bannerIsVisible, bannerState and dismissTimer are
 * shared by the receiver, the banner methods and a five-second timer whose callback hops back to
 * the UI thread before dismissing.
 */
package com.renbera.general;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.connectivity_monitor.ConnectivityMonitor;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.modules.notifications.group.GroupMessageSettingsActivity;
import com.renbera.modules.profile.ProfileActivity;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hu.javaforum.commons.InternetCheckClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses call setContentView with their own layout after super.onCreate, and may call
 * setmIsMain(true) before onPostCreate to leave the navigation button unwired.
 */
public class A3BannerNotificationActivity extends FragmentActivity {

    protected ActionBarDrawerToggle mDrawerToggle;
    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    protected NavigationMenuArrayAdapter mAdapter;

    /**
     * Extra keys read from the launching intent: CONFIG_HEADER holds the image URI used by
     * setHeaderImage, and CONFIG_TITLE holds the text used by setTitle().
     */
    public static final String CONFIG_HEADER = "com.aware3.module.header";
    public static final String CONFIG_HEADER_WIDE = "com.aware3.module.header_wide";
    public static final String CONFIG_TITLE = "com.aware3.module.title";
    protected String mActivityTitle;

    /**
     * The banner container that translateBanner moves vertically; its layout height is the slide
     * distance for both present and dismiss.
     */
    protected ViewGroup animateView;

    /**
     * Set when a display method presents the banner and cleared only by dismissBanner; both
     * present and dismiss are gated on it, so a repeated broadcast of the same kind only recolours
     * and retexts a banner already on screen.
     */
    protected boolean bannerIsVisible = false;

    /**
     * Enum to help track what type of connectivity banner is displayed
     */
    protected enum BannerState {
        /**
         * NOT_SHOWN is restored by dismissBanner; the other two are set only by the matching
         * display method, and each display method compares against the opposite state to decide
         * whether to swap banners.
         */
        NOT_SHOWN("Not_Shown", 0),
        NO_CONNECTION_SHOWN("Not_Connected", 1),
        POOR_CONNECTION_SHOWN("Poor_Connection", 2);

        private String stringValue;
        private int intValue;

        private BannerState(String toString, int value) {
            stringValue = toString;
            intValue = value;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    protected BannerState bannerState = BannerState.NOT_SHOWN;
    /**
     * Each module opened from the drawer appends its id here and its title to modName on every
     * click, duplicates included.
     */
    private ArrayList<String> modID = new ArrayList<>();
    private ArrayList<String> modName = new ArrayList<>();
    /**
     * Alias of the activity for the anonymous listeners, where this would refer to the listener
     * itself.
     */
    protected Context context = this;
    /**
     * Read once in onPostCreate; when true, setupNavigationButton is skipped.
     */
    private boolean mIsMain = false;

    /**
     * Holds the banner's background and message views, which setContentView fills and the display
     * methods recolour and retext.
     */
    static class ConnectionView {
        public View backgroundView;
        public TextView messageText;
    }

    protected ConnectionView connectionView;
    protected ConnectivityMonitor connectivityMonitor;
    /**
     * Pending automatic dismissal; presentBanner replaces it and onDestroy cancels it.
     */
    protected Timer dismissTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before setContentView runs, because setContentView writes the banner views
        // into it.
        connectionView = new ConnectionView();

        IntentFilter intentFilter = new IntentFilter("CONNECTION_STATE_CHANGED");
        // Stays registered for the activity's whole life and is unregistered in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
        // Used in onWindowFocusChanged to re-check the connection each time the window regains
        // focus.
        connectivityMonitor = new ConnectivityMonitor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called only for its side effect: the shared loader is initialised on first use.
        CommonUtilities.getImageLoader(this);
    }

    /**
     * A null title, or a layout without R.id.feature_title, leaves the screen unchanged.
     */
    protected final void setTitle(String title) {
        if (title != null) {
            TextView titleTextView = (TextView) findViewById(R.id.feature_title);
            if (titleTextView != null) {
                titleTextView.setText(title);
            }
        }
    }

    protected final void setTitle() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                // getString returns null when the extra is absent, and setTitle(String) then does
                // nothing.
                String title = b.getString(CONFIG_TITLE);
                setTitle(title);
            }
        }
    }

    /**
     * The header view is made visible only after its image finishes loading; failed or cancelled
     * loads leave its visibility as the layout set it.
     */
    protected final void setHeaderImage() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                String header = b.getString(CONFIG_HEADER);
                if (header != null) {
                    ImageView headerImageView = (ImageView) findViewById(R.id.header_image);
                    if (headerImageView != null) {
                        ImageLoader imageLoader = CommonUtilities.getImageLoader(this);
                        imageLoader.displayImage(header, headerImageView, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                view.setVisibility(View.VISIBLE);
                                view.requestLayout();
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }
                }
            }
        }

    }

    @Override
    public void setContentView(int layoutResId) {
        // The given layout is not set directly: the shared frame base_module_layout is set, and
        // the subclass layout is inflated into its R.id.content_view with attachToRoot true.
        super.setContentView(R.layout.base_module_layout);
        ViewGroup contentView = (ViewGroup) findViewById(R.id.content_view);
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(layoutResId, contentView, true);

        // Looked up once the frame is in place. Views found here may be absent from a given
        // layout, so every later use of animateView and the banner views checks for null first.
        animateView = (ViewGroup) findViewById(R.id.connection_banner);
        if (animateView != null) {
            animateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the banner hides it early with a 250 ms slide.
                    dismissBanner(animateView, getApplicationContext(), 250L);
                }
            });
            // Stays invisible until presentBanner first makes it visible.
            animateView.setVisibility(View.INVISIBLE);
        }

        // Looked up in the shared frame; the receiver shows a lost or slow banner only when
        // backgroundView was found.
        connectionView.backgroundView = findViewById(R.id.banner_background);
        connectionView.messageText = (TextView) findViewById(R.id.banner_message);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass onCreate, so the views set up in setContentView already exist
        // here.
        setupDrawer();
        if (!mIsMain) {
            setupNavigationButton();
        }
    }

    public void setupNavigationButton() {
        ImageButton navigationButton = (ImageButton) findViewById(R.id.navigation_button);
        // Captured at setup, so the listener opens this drawer even if mDrawerLayout is reassigned
        // later.
        final DrawerLayout fDrawerLayout = mDrawerLayout;
        if (navigationButton != null) {
            navigationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            });
        }
    }

    protected void setupDrawer() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.right_drawer);
        mActivityTitle = getTitle().toString();

        final ArrayList<Object> objectList = new ArrayList<>();
        // Only modules that are supported and that AppSupport can pair with an intent get a row.
        // The paired intent is discarded here; the click handler later reads an intent from the
        // clicked view's tag.
        for (MyModule module : ConfigurationManager.getInstance(this).modules) {
            if (AppSupport.moduleIsSupported(module)) {
                Intent tempIntent = AppSupport.pairModuleIntent(module, this);
                if (tempIntent != null) {
                    objectList.add(module);
                }
            }
        }

        mAdapter = new NavigationMenuArrayAdapter(this, R.layout.navigation_menu_item, objectList, this);
        mAdapter.setParentActivity(this);
        mDrawerList.setAdapter(mAdapter);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((ApplicationHandler) getApplication()).setShouldRefresh(false);
                // Position 0 is a header row and position objectList.size() + 1 is a footer row,
                // so the module at list index k sits at position k + 1. With three modules,
                // positions 1 to 3 map to objectList 0 to 2, and position 4 is the footer.
                if (i == 0) {
                    // Don't refresh the home screen if moving from home to home
                    long clickId = view.getId();
                    if (clickId == R.id.menu_home_button) {
                        ConfigurationManager configurationManager = ConfigurationManager.getInstance(context);
                        HomeInfo homeInfo = configurationManager.getHomeInfo();
                        String prefLayout = homeInfo.getPrefLayoutStyle();
                        Class<?> layoutClass = HomeActivity.class;
                        // Any layout style other than "tile" or "tile-full" opens
                        // HomeHorizontalActivity. CLEAR_TOP reuses a home instance already in the
                        // back stack and finishes the activities above it, rather than stacking
                        // another.
                        if (!prefLayout.equals("tile") && !prefLayout.equals("tile-full")) {
                            layoutClass = HomeHorizontalActivity.class;
                        }
                        Intent tempIntent = new Intent(context, layoutClass);
                        tempIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(tempIntent);
                    } else if (clickId == R.id.menu_push_button) {
                        Intent pushIntent = new Intent(context, GroupMessageSettingsActivity.class);
                        startActivity(pushIntent);
                    } else if (clickId == R.id.menu_profile_name || clickId == R.id.menu_profile_picture) {
                        Intent profileIntent = new Intent(context, ProfileActivity.class);
                        startActivity(profileIntent);
                    }
                } else if (i == objectList.size() + 1) {
                    long clickId = view.getId();
                    // Footer taps open an external address through whatever app handles
                    // ACTION_VIEW, in a new task.
                    if (clickId == R.id.menu_footer_logo) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("https://links.example/732bc"));
                        startActivity(intent);
                    } else if (clickId == R.id.menu_footer_version) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("https://links.example/Da52e"));
                        startActivity(intent);
                    }
                } else {

                    // Subtracting 1 undoes the header offset.
                    MyModule curModule = (MyModule) objectList.get(i - 1);
                    /**
                     * If wifi is not present check if the Intent is supported without it.
                     */
                    modID.add(curModule.getModuleId());
                    modName.add(curModule.getModuleTile());

                    // Logs the module visit on a background task; the inDev flag picks the
                    // "development" or "production" environment string.
                    new ActivityMonitor(getApplicationContext(), getString(R.string.appID), getString(R.string.appKey),
                            getResources().getBoolean(R.bool.inDev) ? "development" : "production", curModule.getModuleId(), null, "LogModule", null)
                            .execute();
                    if (HomeActivity.hasAndroidFlurry) {
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("id", curModule.getModuleId());
                        Log.d(this, "Going to ID: " + view.getTag(R.string.mod_id_number));
                        FlurryAgent.logEvent("Navigation", parameters);
                    }
                    // The intent comes from the clicked row's tag, not from pairModuleIntent; the
                    // module id and name extras are added to it before launch.
                    Intent intent = ((Intent) view.getTag(R.string.intent_store));

                    intent.putExtra(BaseModule.MODULE_ID_KEY, curModule.getModuleId());
                    intent.putExtra(BaseModule.MODULE_NAME_KEY, curModule.getModuleName());

                    // When InternetCheckClass.checkWIFI passes, the module starts normally;
                    // otherwise it is started for a result with request code 0, or a
                    // no-connectivity dialog is shown.
                    if (InternetCheckClass.checkWIFI(A3BannerNotificationActivity.this)) {
                        startActivity(intent);
                    } else {
                        if (modID.contains(curModule.getModuleId())) {
                            startActivityForResult(intent, 0);
                        } else {
                            InternetCheckClass.noConnectivity(A3BannerNotificationActivity.this,
                                    "Network connection is required for this feature").show();
                        }
                    }
                }
                // Every click path, including ids that match nothing, ends by closing the drawer.
                mDrawerLayout.closeDrawer(Gravity.END);
            }
        });

        // Redraws the options menu each time the drawer opens or closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Only drawer-toggle items are handled here; any other item returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus hides any banner at once with a duration of 0, then re-checks the
        // connection through the monitor.
        if (hasFocus) {
            if (animateView != null) {
                dismissBanner(animateView, getApplicationContext(), 0);
            }

            connectivityMonitor.checkInternetConnection(getApplicationContext(), false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the timer is cancelled so that its task no longer
        // posts to this activity once it is destroyed.
        unregisterReceiver(broadcastReceiver);
        if (dismissTimer != null) {
            dismissTimer.cancel();
        }
    }

    /**
     * Takes effect only if called before onPostCreate, where mIsMain is read.
     */
    public void setmIsMain(boolean mIsMain) {
        this.mIsMain = mIsMain;
    }

    public boolean getmIsMain() {
        return mIsMain;
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Unknown states match no case and are ignored. The lost and slow cases need
                // backgroundView, while the restored case needs only animateView.
                String connectivity_state = intent.getStringExtra("CONNECTION_STATE");
                switch (connectivity_state) {
                    case "CONNECTION_LOST":
                        if (connectionView.backgroundView != null)
                            displayConnectionLostBanner();
                        break;
                    case "POOR_CONNECTION":
                        if (connectionView.backgroundView != null)
                            displayPoorConnectionBanner();
                        break;
                    case "CONNECTION_RESTORED":
                        if (animateView != null)
                            dismissBanner(animateView, context, 250L);
                        break;
                }
            }
        }
    };

    public void displayConnectionLostBanner() {
        connectionView.backgroundView.setBackgroundColor(Color.parseColor("#E60A00"));
        connectionView.messageText.setText("You\u2019re not connected to the internet\nFeature performance may be impacted");

        // Swapping from the slow banner: a 50 ms dismissal clears bannerIsVisible, so the present
        // below runs at once and slides the banner back to its place.
        if (bannerState == BannerState.POOR_CONNECTION_SHOWN)
            if (animateView != null) {
                dismissBanner(animateView, getApplicationContext(), 50);
            }

        // A repeated lost broadcast finds the banner already visible and only refreshes its colour
        // and text.
        if (!bannerIsVisible) {
            if (animateView != null) {
                presentBanner(animateView, getApplicationContext(), 250L);
            }
            bannerState = BannerState.NO_CONNECTION_SHOWN;
            bannerIsVisible = true;
        }
    }

    /**
     * Same flow as displayConnectionLostBanner, with the two banner states swapped.
     */
    public void displayPoorConnectionBanner() {
        connectionView.backgroundView.setBackgroundColor(Color.parseColor("#EB8C2D"));
        connectionView.messageText.setText("Your internet connection is slow\nFeature performance may be impacted");

        if (bannerState == BannerState.NO_CONNECTION_SHOWN)
            if (animateView != null) {
                dismissBanner(animateView, getApplicationContext(), 50);
            }

        if (!bannerIsVisible) {
            if (animateView != null) {
                presentBanner(animateView, getApplicationContext(), 250L);
            }
            bannerState = BannerState.POOR_CONNECTION_SHOWN;
            bannerIsVisible = true;
        }
    }

    /**
     * Slides the panel down by its layout height and schedules an automatic dismissal. Every call
     * creates a new Timer in place of the earlier one.
     */
    protected void presentBanner(final ViewGroup panel, final Context ctx, long timeToAnimate) {
        if (animateView != null) {
            animateView.setVisibility(View.VISIBLE);
        }
        // Every caller shown passes animateView as the panel. A positive height sends translationY
        // to 0, the banner's shown position.
        translateBanner(panel.getLayoutParams().height, panel, timeToAnimate);

        // Hide the banner again after five seconds; an earlier timer is cancelled so it can't
        // hide this banner early.
        if (dismissTimer != null) {
            dismissTimer.cancel();
        }
        // The Timer runs its task on its own background thread, which is why timerDismiss posts
        // back to the UI thread.
        dismissTimer = new Timer();
        dismissTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                timerDismiss();
            }

        }, 5000);

    }

    /**
     * The banner rests one height above its place. With a height of 120, present slides it to 0
     * and dismiss back to -120; the targets are absolute, so a dismissal that a present follows at
     * once (the swap between the two banner states) still leaves it in place. The bannerIsVisible
     * check keeps repeated dismissals from animating again.
     */
    protected void dismissBanner(final ViewGroup panel, Context ctx, long timeToAnimate) {
        if (bannerIsVisible) {
            translateBanner(panel.getLayoutParams().height * -1, panel, timeToAnimate);
            bannerIsVisible = false;
            bannerState = BannerState.NOT_SHOWN;
        }
    }

    /**
     * A positive offset maps to translationY 0, and a zero or negative offset is used as is; a
     * height of 80 gives 0 on present and -80 on dismiss. The hardware layer lasts only for the
     * animation and is dropped in onAnimationEnd.
     */
    private void translateBanner(int offset, View view, long timeToAnimate) {
        final View finalView = view;
        finalView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        finalView.animate()
                .translationY(offset > 0 ? 0 : offset)
                .setDuration(timeToAnimate)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finalView.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
    }

    /**
     * Runs on the UI thread through timerDismiss. If a tap or a focus change already hid the
     * banner, the bannerIsVisible check in dismissBanner makes this do nothing.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (animateView != null) {
                dismissBanner(animateView, getApplicationContext(), 250L);
            }
        }
    };

    private void timerDismiss() {
        this.runOnUiThread(dismissRunnable);
    }

}
