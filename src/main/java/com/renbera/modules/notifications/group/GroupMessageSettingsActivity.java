/*
 * Shows a push check box and a status line. onResume reads the application's registration state
 * and sets both from it. A tap on the box asks the application to register or unregister. The box
 * and the status are set from that state only in onResume; between resumes the box shows the
 * tapped value and the status line its previous text.
 */
package com.renbera.modules.notifications.group;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.R;

/**
 * Push on or off for this device, with its registration status.
 */
public class GroupMessageSettingsActivity extends A3BannerNotificationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_message_settings);
        ((TextView) findViewById(R.id.feature_title)).setText(R.string.push_settings_title);

        // Final so that the click listener can use it.
        final ApplicationHandler application = (ApplicationHandler) getApplication();
        final CheckBox pushSwitch = (CheckBox) findViewById(R.id.push_switch);
        pushSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox toggles before its click listener runs, so isChecked already gives
                // the state the user chose.
                if (pushSwitch.isChecked()) {
                    application.gcmRegistration();
                } else {
                    application.gcmUnregistration();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Three cases: registered checks the box and shows the registered text; unregistered shows
        // the unregistered text; any other value shows push_status_null.
        String status = ((ApplicationHandler) getApplication()).gcmIsRegistered();
        ((CheckBox) findViewById(R.id.push_switch)).setChecked(status.equals(ApplicationHandler.GCM_IS_REGISTERED));
        ((TextView) findViewById(R.id.push_status)).setText(status.equals(ApplicationHandler.GCM_IS_REGISTERED) ? R.string.push_status_registered
                : status.equals(ApplicationHandler.GCM_IS_UNREGISTERED) ? R.string.push_status_unregistered : R.string.push_status_null);
    }
}
