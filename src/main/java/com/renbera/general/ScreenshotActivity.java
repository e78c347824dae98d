/*
 * Shows the boot screen layout and fills its footer with a "powered by" label. The DotVersion
 * string is appended after a bullet separator unless it is empty, in which case only the label is
 * shown.
 */
package com.renbera.general;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renbera.helpers.DotVersion;

public class ScreenshotActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bootscreen_layout);
        setVersionFooter();
    }

    private void setVersionFooter() {
        // Any exception while building the footer is printed, and the text stays as the layout
        // defines it.
        try {
            DotVersion VERSION_NAME = new DotVersion("20.4.0");
            TextView poweredByTextView = (TextView) findViewById(R.id.poweredByVersion);
            if (!VERSION_NAME.getVersion().equals("")) {
                poweredByTextView.setText(getString(R.string.poweredByAware3NoVersion) + "  • " + VERSION_NAME.getVersion());
            } else {
                poweredByTextView.setText(getString(R.string.poweredByAware3NoVersion));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
