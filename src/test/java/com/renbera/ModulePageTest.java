/*
 * Opens module page screens from home tiles, or directly with an intent, and checks the pager each
 * screen builds. It covers one web view per page, the page indicator, and an empty pager when the
 * page configuration cannot be fetched or none is given.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.renbera.general.R;
import com.renbera.modules.modulepage.ModulePageActivity;

import org.junit.Test;

import launcher.Device;

public class ModulePageTest extends AppServiceCase {

    @Test
    public void modulePageShowsOneWebViewForEachPageWithIndicator() {
        Activity pages = openFromHome("About us");
        ViewPager pager = pages.findViewById(R.id.module_pager);

        assertEquals("About us", title(pages));
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            WebView page = (WebView) pager.getAdapter().instantiateItem(pager, i);
            // Each page loads the module's page address with its zero-based index appended.
            assertEquals("https://appservice.example/api/modulepage/13/" + i, shadowOf(page).getLastLoadedUrl());
        }
        assertEquals(View.VISIBLE, pages.findViewById(R.id.module_page_indicator).getVisibility());
    }

    @Test
    public void onePageHidesIndicatorAndFailedFetchLeavesEmptyPager() {
        Activity single = openFromHome("Welcome");
        assertEquals(1, ((ViewPager) single.findViewById(R.id.module_pager)).getAdapter().getCount());
        // A single page needs no indicator, so the indicator is GONE.
        assertEquals(View.GONE, single.findViewById(R.id.module_page_indicator).getVisibility());

        // Fetching this configuration URL fails, which leaves no pages and shows the connection
        // error.
        Activity failed = Device.start(moduleIntent(ModulePageActivity.class, "Gone")
                .putExtra(ModulePageActivity.MODULE_PAGE_CONFIG_URL, "https://appservice.example/api/modulepage/99"));
        assertEquals(0, ((ViewPager) failed.findViewById(R.id.module_pager)).getAdapter().getCount());
        assertEquals("We're having trouble connecting. Please try again later.", dialogMessage());

        // Without a configuration URL extra the pager is also empty.
        Activity unnamed = Device.start(moduleIntent(ModulePageActivity.class, "Lost"));
        assertEquals(0, ((ViewPager) unnamed.findViewById(R.id.module_pager)).getAdapter().getCount());
    }

    /**
     * Taps the named home tile and returns the screen it started.
     */
    private Activity openFromHome(String tile) {
        Activity home = launch();
        tap(StartTest.findTile(home, tile));
        return Device.next(home);
    }
}
