/*
 * Shows a swipeable set of web pages whose addresses come from a JSON config fetched from a URL
 * passed in the launching intent. onCreate sets the title and starts CampaignInfoRetriever, which
 * downloads and parses the config off the UI thread. Its onPostExecute hands the collected URLs to
 * setupPages, which wraps each one in a ModulePageWebView, stores it in modulePages and binds a
 * ViewPager and a circle indicator. ModulePagerAdapter reads modulePages directly, so the list is
 * filled before the adapter is set. The timedOut flag is shared between the background work and
 * its completion step.
 */
package com.renbera.modules.modulepage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.R;
import com.renbera.modules.modulepage.childViews.ModulePageWebView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModulePageActivity extends A3BannerNotificationActivity {

	/**
	 * Intent extra key for the config URL; onCreate reads it together with the title extra.
	 */
	public static final String MODULE_PAGE_CONFIG_URL =  "com.renbera.modules.modulepage.configurl";
	private ProgressDialog dialog;
	private ArrayList<ModulePageWebView> modulePages;
	private CirclePageIndicator pageIndicator;
	/**
	 * Written by doInBackground on the worker thread and read in onPostExecute; it is reset at the
	 * start of each fetch.
	 */
	private boolean timedOut = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.module_page_activity);

		modulePages = new ArrayList<ModulePageWebView>();
		Bundle bundle = getIntent().getExtras();

		TextView titleView = (TextView) findViewById(R.id.feature_title);
		titleView.setText(bundle.getString(CONFIG_TITLE));

		// The fetch is asynchronous, so the pager stays empty until onPostExecute calls
		// setupPages.
		CampaignInfoRetriever retriever = new CampaignInfoRetriever(bundle.getString(MODULE_PAGE_CONFIG_URL));
		retriever.execute();

	}

	private void setupPages(ArrayList<String> pageUrls) {
		// Views are created in list order, so pager position i shows the i-th URL from the config.
		for (String pageUrl : pageUrls) {
			ModulePageWebView webView = new ModulePageWebView(context, pageUrl);
			modulePages.add(webView);
		}
		ViewPager modulePager = (ViewPager) findViewById(R.id.module_pager);
		modulePager.setAdapter(new ModulePagerAdapter(ModulePageActivity.this));

		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		modulePager.setOnClickListener(null);
		modulePager.setOnPageChangeListener(pageChangeListener);

		pageIndicator = (CirclePageIndicator) findViewById(R.id.module_page_indicator);
		// The change listener's callbacks are all empty, so a page change only moves the indicator
		// dots.
		pageIndicator.setViewPager(modulePager);

		pageIndicator.setOnPageChangeListener(pageChangeListener);
		
		// A single page makes the dots meaningless, so the indicator is hidden; with zero pages it
		// stays visible but has nothing to show.
		if (pageUrls.size() == 1) {
			pageIndicator.setVisibility(View.GONE);
		}
	}
	
	private class CampaignInfoRetriever extends AsyncTask<String, Void, String>
	{
		ArrayList<String> campaignPages = new ArrayList<String>();
		URL url;

		/**
		 * A missing or malformed URL is only logged, and url stays null; nothing is fetched then.
		 */
		public CampaignInfoRetriever (String url) {
			try {
				this.url = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			InputStream in = null;
			String result = null;
			// Ten seconds, applied separately to connecting and to each read.
			int timeout = 10000;
			timedOut = false;
			if (url == null) {
				return null;
			}
			try {
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
				in = new BufferedInputStream(urlConnection.getInputStream());
				try {
					String encoding_type = "UTF-8";
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, encoding_type), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();
				} catch (IOException e) {
					// A failure while reading is only logged here: result stays null, so no pages
					// are added, and this path does not set timedOut.
					e.printStackTrace();
				} finally {
					in.close();
				}

			}
			catch(SocketTimeoutException e) {
				timedOut = true;
			}
			catch (IOException e) {
				e.printStackTrace();
				// Any other network error is reported the same way.
				timedOut = true;
			}

			if (result != null)
			{
				try {
					// The expected shape is an object whose "result" object holds an "items" array
					// of URL strings; {"result":{"items":["u1","u2"]}} yields two pages and a
					// visible indicator. A missing key throws JSONException, which is logged, and
					// URLs added before it are kept.
					JSONObject apikitObject = new JSONObject(result);

					JSONObject results = apikitObject.getJSONObject("result");
					if (results != null)
					{
						JSONArray pages = results.getJSONArray("items");

						for (int i = 0; i < pages.length(); i++) {
							String pageUrl = pages.getString(i);
							campaignPages.add(pageUrl);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// The return value is unused; results reach onPostExecute through the campaignPages
			// and timedOut fields.
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Runs on the UI thread. It builds pages from whatever was collected, even when
			// nothing was, and says so when the fetch failed.
			setupPages(campaignPages);
			if (timedOut) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ModulePageActivity.this);
				builder.setMessage("We're having trouble connecting. Please try again later.");
				builder.setCancelable(true);
				builder.create().show();
			}
		}
	}
	
	public class ModulePagerAdapter extends PagerAdapter {

    	Context context;

    	public ModulePagerAdapter(Context context) {
    		this.context = context;
    	}

    	@Override
    	public Object instantiateItem(ViewGroup container, int position) {

    		// Pages are created once in setupPages and reused. A view still attached from an
    		// earlier call is not added again, because destroyItem leaves views in the container.
    		ModulePageWebView v = modulePages.get(position);
			if (v.getParent() == null)
				container.addView(v);

    		return v;
    	}

    	@Override
    	public int getCount() {
    		return modulePages.size();
    	}

    	@Override
    	public boolean isViewFromObject(View view, Object object) {
    		return view == object;
    	}

    	@Override
    	public int getItemPosition(Object object) {
    		// force pagerAdapter.notifyDataSetChanged() to cause adapter to re-create the items
    		return POSITION_NONE;
    	}

    	/**
    	 * Empty, so pages stay attached after scrolling away, which is why instantiateItem checks
    	 * getParent before adding.
    	 */
    	@Override
    	public void destroyItem(View container, int position, Object object) {
    	}
    }

}
