/*
 * Renders notification rows through NotificationsArrayAdapter and checks the message text and the
 * time label. Server times are shown in the device's default zone. The test sets that zone, and
 * restoreZone puts it back so later tests are unaffected.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.general.api.Notification;
import com.renbera.modules.notifications.NotificationsArrayAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import launcher.HttpRobolectricTestRunner;

@RunWith(HttpRobolectricTestRunner.class)
public class NotificationRowsTest {

    /**
     * Captured when the test object is constructed, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void rowsShowMessageAsTextAndServerTimeInLocalZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        List<Notification> items = new ArrayList<>();
        // 3:05, with a one-digit hour, is read as UTC and shown five hours earlier in New York, at
        // 10:05 PM on the previous day.
        items.add(notification("<b>Gathering</b> moved to <i>10am</i>", "2026-03-01 3:05:00"));
        items.add(notification("Doors open", "soon"));
        items.add(notification("Lunch served", "2026-03-01 12:05:00"));
        NotificationsArrayAdapter adapter = new NotificationsArrayAdapter(RuntimeEnvironment.getApplication(), R.layout.notification_item_layout, new ArrayList<>(items));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View row = adapter.getView(0, null, parent);
        // HTML tags are dropped from the shown text, while the raw message is kept as the row's
        // tag.
        assertEquals("Gathering moved to 10am", text(row, R.id.notification_item_text));
        assertEquals("2/28/26, 10:05 PM", text(row, R.id.notification_item_time));
        assertEquals("<b>Gathering</b> moved to <i>10am</i>", row.getTag());

        // An unparsable time falls back to the current time; only the first eight characters, the
        // date part, are compared, so minutes passing during the test do not matter.
        String now = new SimpleDateFormat("M/dd/yy, h:mm aa", Locale.US).format(new Date());
        String unparsable = text(adapter.getView(1, null, parent), R.id.notification_item_time);
        assertTrue(unparsable + " is not about " + now, unparsable.substring(0, 8).equals(now.substring(0, 8)));
        // 12:05 is noon, so it shows as 7:05 AM local time.
        assertEquals("3/01/26, 7:05 AM", text(adapter.getView(2, null, parent), R.id.notification_item_time));
    }

    private static Notification notification(String message, String scheduled) {
        Notification notification = new Notification();
        notification.setMessage(message);
        notification.setScheduled(scheduled);
        return notification;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
