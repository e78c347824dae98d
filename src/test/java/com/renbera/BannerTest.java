/*
 * Drives the connection banner on the group message settings screen through Robolectric's shadowed
 * connectivity service. Tests set the active network and then give the screen window focus so it
 * reads that network again, or they push a state with a CONNECTION_STATE_CHANGED broadcast, and
 * then check the banner's offset, colour and text. One test calls ConnectivityMonitor directly and
 * reads its broadcasts instead.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.renbera.connectivity_monitor.ConnectivityMonitor;
import com.renbera.general.R;
import com.renbera.modules.notifications.group.GroupMessageSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import launcher.Device;

public class BannerTest extends AppServiceCase {

    /**
     * LOST uses a typographic apostrophe, so a plain quote in the layout text would fail the
     * comparison.
     */
    private static final String LOST = "You\u2019re not connected to the internet\nFeature performance may be impacted";
    private static final String SLOW = "Your internet connection is slow\nFeature performance may be impacted";

    private GroupMessageSettingsActivity screen;
    private View banner;

    @Before
    public void openScreen() {
        screen = Device.start(new Intent(app, GroupMessageSettingsActivity.class));
        banner = screen.findViewById(R.id.connection_banner);
    }

    @Test
    public void monitorBroadcastsTheActiveNetworksState() {
        ConnectivityMonitor monitor = new ConnectivityMonitor();

        // No network gives CONNECTION_LOST, EDGE gives POOR_CONNECTION and LTE gives
        // CONNECTION_RESTORED; the fourth call repeats LTE with true as its second argument and
        // must add no broadcast.
        network(null);
        monitor.checkInternetConnection(app, false);
        network(mobile(TelephonyManager.NETWORK_TYPE_EDGE));
        monitor.checkInternetConnection(app, false);
        network(mobile(TelephonyManager.NETWORK_TYPE_LTE));
        monitor.checkInternetConnection(app, false);
        monitor.checkInternetConnection(app, true);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(3, sent.size());
        assertEquals("CONNECTION_LOST", sent.get(0).getStringExtra("CONNECTION_STATE"));
        assertEquals("POOR_CONNECTION", sent.get(1).getStringExtra("CONNECTION_STATE"));
        assertEquals("CONNECTION_RESTORED", sent.get(2).getStringExtra("CONNECTION_STATE"));
        assertEquals("CONNECTION_STATE_CHANGED", sent.get(2).getAction());
    }

    @Test
    public void lostConnectionSlidesRedBannerInAndRestoredSlidesItOut() {
        network(null);
        focus();
        assertShown(0xFFE60A00, LOST);

        // Restored arrives as a broadcast, not as a network change, and must slide the banner out.
        broadcast("CONNECTION_RESTORED");
        assertHidden();
    }

    @Test
    public void switchBetweenLostAndPoorSwapsTextAndColour() {
        network(null);
        focus();
        // GPRS also counts as slow, so the banner that is already shown switches to the poor
        // colour and text.
        network(mobile(TelephonyManager.NETWORK_TYPE_GPRS));
        focus();
        assertShown(0xFFEB8C2D, SLOW);

        broadcast("CONNECTION_LOST");
        assertShown(0xFFE60A00, LOST);
    }

    @Test
    public void tapAndTimerDismissTheBannerOnceEach() throws Exception {
        network(null);
        focus();
        // A second tap on a banner that is already hidden must leave it hidden, not toggle it
        // back.
        tap(banner);
        assertHidden();
        tap(banner);
        assertHidden();

        // With the network still absent, focus shows the banner again; left untouched, it must
        // hide itself within 5.2 seconds of real time.
        focus();
        assertShown(0xFFE60A00, LOST);
        Thread.sleep(5200);
        Device.settle();
        assertHidden();
    }

    private void focus() {
        screen.onWindowFocusChanged(true);
        Device.settle();
    }

    private void broadcast(String state) {
        screen.sendBroadcast(new Intent("CONNECTION_STATE_CHANGED").putExtra("CONNECTION_STATE", state));
        Device.settle();
    }

    private void assertShown(int colour, String message) {
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0f, banner.getTranslationY(), 0.01f);
        assertEquals(colour, ((ColorDrawable) screen.findViewById(R.id.banner_background).getBackground()).getColor());
        assertEquals(message, ((TextView) screen.findViewById(R.id.banner_message)).getText().toString());
    }

    private void assertHidden() {
        // Hidden means shifted up by exactly the banner's layout height; visibility itself is not
        // checked.
        assertEquals(-banner.getLayoutParams().height, banner.getTranslationY(), 0.01f);
    }

    /**
     * Null means no active network, which the screen treats as a lost connection.
     */
    private void network(NetworkInfo network) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    private static NetworkInfo mobile(int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED);
    }
}
