/*
 * Lists the app's tags for one end user and lets the user switch public tags on or off. onResume
 * shows a progress dialog and runs TagRetriever, which GETs the tag list as JSON; in onPostExecute
 * it swaps the list into TagAdapter and dismisses the dialog. Tapping a public row flips its
 * assigned flag at once and starts TagUpdater, which POSTs the new state as an encrypted payload
 * and flips it back if sending throws. Both tasks share the activity's single dialog field: each
 * replaces it with its own progress dialog, and timedOut() or onPostExecute dismisses it.
 */
package com.renbera.modules.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.general.api.model.Tag;
import com.renbera.helpers.EncryptionUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsActivity extends A3BannerNotificationActivity {

	public static final String TAG_END_USER_ID = "com.renbera.modules.profile.tags.endUserId";
	/**
	 * Also the list position of the help button row: getItemViewType compares the position itself
	 * to this value, so only row 0 is the button.
	 */
	private static final int VIEW_TYPE_INLINE_BUTTON = 0;
	private static final int VIEW_TYPE_TAG_ROW = 1;
	/**
	 * There are two row layouts, so ListView recycles button rows and tag rows separately and each
	 * convertView carries the matching holder type.
	 */
	private static final int VIEW_TYPE_COUNT = 2;

	private TagAdapter tagAdapter;
	private ProgressDialog dialog;
	private String endUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tags_activity);
		
		ImageButton navBtn = (ImageButton) findViewById(R.id.navigation_button);
		navBtn.setVisibility(View.GONE);
		
		HomeInfo homeInfo = ConfigurationManager.getInstance(this).getHomeInfo();
		
		TextView titleView = (TextView) findViewById(R.id.feature_title);
		titleView.setText(homeInfo.getTags_title());
		
		// The item list passed here stays empty; rows come from the adapter's own tags field,
		// which getCount and getView read instead.
		tagAdapter = new TagAdapter(this, R.id.profile_table, new ArrayList<Object>(), this);

		Bundle bundle = getIntent().getExtras(); 
		// Read in onCreate, before onResume runs, so the retriever built there already has the
		// user id for its URL.
		endUserId = bundle.getString(TagsActivity.TAG_END_USER_ID);

		
		ListView tagTable = (ListView) findViewById(R.id.tags_table);
		tagTable.setAdapter(tagAdapter);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every return to the screen, so the list is fetched again each time, for example
		// after coming back from the help page.
		retrieveTags();
	}
	
	private void retrieveTags() {
		dialog = ProgressDialog.show(TagsActivity.this, "", "Loading...", true, false);
		TagRetriever tagRetriever = new TagRetriever(this);
		tagRetriever.execute();
	}
	
	private void timedOut () {
		// called from background tasks; dialogs must be shown on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismisses whichever progress dialog the dialog field holds at that moment, the
				// loader's or the updater's.
				dialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(TagsActivity.this);
				builder.setMessage("We're having trouble connecting. Please try again later.");
				builder.setCancelable(true);
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	private class TagRetriever extends AsyncTask<String, Void, String>
	{
		URL url;
		
		public TagRetriever (Context context) {
			try {
				String baseUrl = CommonUtilities.getBaseUrl(context);
				// The path is base URL + "api/tags/" + app id + "/" + user id + "/all"; no slash
				// is added after the base URL, so it has to end with one.
				url = new URL(baseUrl + "api/tags/" + context.getString(R.string.appID) + "/" + endUserId + "/all");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		ArrayList<Tag> retrievedTags;

		@Override
		protected String doInBackground(String... params) {

			InputStream in = null;
			String result = null;
			int timeout = 10000;
			// A fresh list is made on each run, so a failed fetch leaves an empty list that
			// onPostExecute still installs, clearing the rows shown before.
			retrievedTags = new ArrayList<Tag>();
			try {
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
				in = new BufferedInputStream(urlConnection.getInputStream());
				try {
					String encoding_type = "UTF-8";
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding_type), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					in.close();
				}

			}  catch (SocketTimeoutException e) {

				// Posts the alert to the UI thread; onPostExecute still runs afterwards and
				// installs the empty list.
				timedOut();

			} catch (FileNotFoundException e) {

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Result is null here after a timeout, any other I/O error, or the
			// FileNotFoundException that is caught without any action, and then retrievedTags
			// stays empty.
			if (result != null)
			{
				try {

					// The expected shape is an object with an "items" array of tag objects, each
					// passed to Tag.populateFromJSON. A JSONException is logged, and tags parsed
					// before it are kept.
					JSONObject tagArrayJson = new JSONObject(result);
					JSONArray tagObjectArray = tagArrayJson.getJSONArray("items");
					for (int i = 0; i < tagObjectArray.length(); i++) {
						JSONObject tagObject = tagObjectArray.getJSONObject(i);
						Tag tag = new Tag();
						tag.populateFromJSON(tagObject);
						retrievedTags.add(tag);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The new list is assigned on the UI thread, where getView also reads it, and then the
			// rows are redrawn.
			tagAdapter.tags = retrievedTags;
			tagAdapter.notifyDataSetChanged();
			dialog.dismiss();

		}
	}

	private class TagUpdater extends AsyncTask<String, Void, String>
	{
		private Tag data;
		private String url;
		// Set when the change could not be sent, so the tag is flipped back.
		private boolean failed;

		public TagUpdater (Tag tagData, Context context) {
			this.data = tagData;
			// The constructor runs on the thread that creates the task, here the UI thread inside
			// a row click, so the dialog can be shown here; it replaces the activity's dialog
			// reference.
			TagsActivity.this.dialog = ProgressDialog.show(context, "", "Loading...", true, false);
			String baseUrl = CommonUtilities.getBaseUrl(context);
			// The tag id goes in the path; the body repeats it along with the app id, the user id
			// and the new state.
			this.url = baseUrl + "api/tags/" + context.getString(R.string.appID) + "/" + tagData.getTagId() + "/user/edit";
		}

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();

			try {

				HttpPost httppost = new HttpPost(url);

				String jsonBody = buildJsonString(this.data);

				// The JSON is encrypted before sending; a null result is turned into an
				// IOException so it takes the same failure path as a network error.
				jsonBody = EncryptionUtility.getInstance(context).encryptData(jsonBody);
				if (jsonBody == null) {
					throw new IOException("The tag change could not be encrypted");
				}

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				// Sent as a single multipart text field named "encrypted_payload".
				builder.addTextBody("encrypted_payload", jsonBody);

				HttpEntity multipart = builder.build();

				httppost.setEntity(multipart);

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				// The reply is fetched but not inspected: any response, whatever its status,
				// counts as success, and only a thrown exception sets failed.
				response.getEntity();
				
			}

			catch(SocketTimeoutException e) {

				failed = true;
				TagsActivity.this.timedOut();

			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
				TagsActivity.this.timedOut();
			} finally {
				// Releases the client's connections whether the request succeeded or threw.
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			TagsActivity.this.dialog.dismiss();
			// The tag was already flipped before the request; a change that could not be sent is
			// flipped back before the row redraws.
			if (failed) {
				data.setAssigned(!data.getAssigned());
			}
			tagAdapter.notifyDataSetChanged();
		}

		private String buildJsonString(Tag tag) {

			// Produces an object with app_id, tag_id, is_assigned and end_user_id; is_assigned
			// already holds the flipped value. On JSONException the empty string is returned, and
			// that is what gets encrypted and sent.
			String retString = "";
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("app_id", context.getString(R.string.appID));
				jsonObj.put("tag_id", tag.getTagId());
				jsonObj.put("is_assigned", tag.getAssigned());
				jsonObj.put("end_user_id", TagsActivity.this.endUserId);
				retString = jsonObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return retString;

		}
	}

	public class TagAdapter extends ArrayAdapter<Object> {

		private LayoutInflater inflater;
		public ArrayList<Tag> tags = new ArrayList<Tag>();

		public TagAdapter(Context context, int textViewResourceId, ArrayList<Object> items, Activity parent) {
			super(context, textViewResourceId, items);
			// The inflater comes from the enclosing activity's getSystemService.
			this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// One extra row holds the help button at position 0: with 3 tags the list has 4 rows.
			return tags.size() + 1;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			
			if (position == VIEW_TYPE_INLINE_BUTTON) {
				return VIEW_TYPE_INLINE_BUTTON;
			}
			return VIEW_TYPE_TAG_ROW;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int rowType = getItemViewType(position);

			switch (rowType) {

			case VIEW_TYPE_INLINE_BUTTON:

				InlineButtonViewHolder inlineButtonViewHolder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.edit_table_inline_button_row, parent, false);
					inlineButtonViewHolder = new InlineButtonViewHolder();

					inlineButtonViewHolder.inlineButton = (Button) convertView.findViewById(R.id.edit_table_inline_button);

					convertView.setTag(inlineButtonViewHolder);
				}
				else {
					inlineButtonViewHolder = (InlineButtonViewHolder) convertView.getTag();
				}
				// Text, colour and listener are set on every bind, so a recycled button row is
				// fully refreshed.
				inlineButtonViewHolder.inlineButton.setText(R.string.tags_help_button_label);
				inlineButtonViewHolder.inlineButton.setTextColor(Color.BLACK);

				inlineButtonViewHolder.inlineButton.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the static help page under the base URL in whichever app handles
						// ACTION_VIEW for that address.
						Intent webPageIntent = new Intent(Intent.ACTION_VIEW);
						webPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						String baseUrl = CommonUtilities.getBaseUrl(context);
						String url = baseUrl + "content/static/interests-help.html";
						webPageIntent.setData(Uri.parse(url));
						startActivity(webPageIntent); 
					}
				});

				break;

			case VIEW_TYPE_TAG_ROW:

				// Positions are shifted by the button row: position 1 shows tags[0], and position
				// 3 shows tags[2].
				int tagsPosition = (position - 1);
				
				TagViewHolder tagViewHolder;
				if (convertView == null) {

					convertView = inflater.inflate(R.layout.profile_tag_assignment_row, parent, false);

					tagViewHolder = new TagViewHolder();

					tagViewHolder.tagTitle = (TextView) convertView.findViewById(R.id.profile_tag_name);
					tagViewHolder.tagStatus = (ImageView) convertView.findViewById(R.id.profile_tag_status);

					convertView.setTag(tagViewHolder);
				} else {
					tagViewHolder = (TagViewHolder) convertView.getTag();
				}

				final Tag currentTag = tags.get(tagsPosition);

				tagViewHolder.tagTitle.setText(currentTag.getTagTitle());
				
				// A public tag shows a green check when assigned and a grey one when not; a
				// non-public tag shows a lock and cannot be toggled.
				if (currentTag.getPublic()) {
					Boolean isAssigned = currentTag.getAssigned();
					
					if (!isAssigned) {
						tagViewHolder.tagStatus.setImageDrawable(getResources().getDrawable(R.drawable.check_grey));
					} else {
						tagViewHolder.tagStatus.setImageDrawable(getResources().getDrawable(R.drawable.check_green));
					}
				} else {
					tagViewHolder.tagStatus.setImageDrawable(getResources().getDrawable(R.drawable.locked_tag));
				}
				
				// A new listener is attached on every bind, so it captures the tag currently shown
				// by this recycled view.
				convertView.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (currentTag.getPublic()) {
							
							// The state is flipped before the request so the row can redraw at
							// once; TagUpdater sends this new value and reverses it if sending
							// fails.
							currentTag.setAssigned(!currentTag.getAssigned());

							TagUpdater tagUpdater = new TagUpdater(currentTag, context);
							tagUpdater.execute();
						}
						else {
							
							// A locked tag only shows the configured error text; nothing is sent.
							HomeInfo homeInfo = ConfigurationManager.getInstance(context).getHomeInfo();
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(homeInfo.getLocked_tags_error());
							builder.setCancelable(true);
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});
				break;
				
			}
			

			return convertView;
		}
	}

	/**
	 * Holds a tag row's child views, stored as the row's tag so a recycled row skips findViewById.
	 */
	static class TagViewHolder {
		TextView tagTitle;
		ImageView tagStatus;
	}

	static class InlineButtonViewHolder {
		Button inlineButton;
	}
}
