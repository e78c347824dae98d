/*
 * Builds the rows of a navigation menu list: a header row at position 0, one row per backing item,
 * and a footer row at position size+1. The constructor starts a background request for the user
 * profile; when it completes on the UI thread it sets the profile field and calls
 * notifyDataSetChanged, so the header is drawn again with the name and photo. Clicks on header and
 * footer controls are forwarded to the ListView's performItemClick with that row's position, so
 * the list's item click listener receives them. Item rows carry a paired Intent, the module id and
 * the title as keyed view tags.
 */
package com.renbera.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.helpers.DotVersion;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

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

public class NavigationMenuArrayAdapter extends ArrayAdapter<Object>{

    /**
     * Backing list handed to the superclass. List positions are one higher than indexes here
     * because of the header row.
     */
    private final ArrayList<Object> items;
    private Context context;
    private boolean hasPushGroups;
    /**
     * Stays null until EndUserRetriever finishes, so the first header bind shows the placeholder
     * name and no photo.
     */
    private EndUser profile;
    /**
     * Used by getView to pair each item with an Intent. It is set by the constructor and can be
     * replaced later through setParentActivity.
     */
    private Activity parentActivity;

    public void setParentActivity(Activity activity){
        parentActivity = activity;
    }

    /**
     * Caches the title view of an item row in the row's untyped tag, so a recycled row skips
     * findViewById.
     */
    static class ViewHolder {
        TextView title;
    }

    /**
     * These values run from 0 to 2 and match the count returned by getViewTypeCount. The ListView
     * keeps a separate recycle pool per type, so a convertView passed in always comes from the
     * same layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MODULE = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * retrieveProfile runs last because the request it builds needs the context that was stored
     * just above.
     */
    public NavigationMenuArrayAdapter(Context context, int textViewResourceId, ArrayList<Object> data, Activity activity) {
        super(context, textViewResourceId, data);
        this.items = data;
        this.context = context;
        parentActivity = activity;
        retrieveProfile();
    }

    @Override
    public int getCount() {
        // Adds the header and the footer. For example, 4 items give 6 rows: header 0, items 1 to
        // 4, footer 5.
        return this.items.size()+2;
    }

    @Override
    public Object getItem(int position) {
        // Indexes the backing list directly, with no header offset. getView passes position - 1 to
        // reach the right item.
        return this.items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // With 4 items, position 0 is the header, position 5 (size + 1) is the footer, and
        // positions 1 to 4 are item rows.
        return position == 0 ? TYPE_HEADER : (position == this.items.size()+1? TYPE_FOOTER : TYPE_MODULE);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int type = getItemViewType(position);
        ViewHolder holder;
        switch (type) {
            case TYPE_HEADER:
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.navigation_menu_header, parent, false);
                }

                // The border is set again on every bind, so a recycled header still gets the same
                // look.
                CircularImageView profilePic =convertView.findViewById(R.id.menu_profile_picture);
                profilePic.setBorderColor(Color.parseColor("#F5F5F5"));
                profilePic.setBorderWidth(4);

                // All four header controls report the header's position and id 0. A listener can
                // only tell them apart by the View argument it receives.
                convertView.findViewById(R.id.menu_home_button).setOnClickListener(
                        new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                ((ListView) parent).performItemClick(view, position, 0);
                            }
                        }
                );


                convertView.findViewById(R.id.menu_push_button).setOnClickListener(
                        new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                ((ListView) parent).performItemClick(view, position, 0);
                            }
                        }
                );


                convertView.findViewById(R.id.menu_profile_name).setOnClickListener(
                        new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                ((ListView) parent).performItemClick(view, position, 0);
                            }
                        }
                );

                convertView.findViewById(R.id.menu_profile_picture).setOnClickListener(
                        new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                ((ListView) parent).performItemClick(view, position, 0);
                            }
                        }
                );


                // Both first and last name must be non-empty. For example, a first name of "Ana"
                // with an empty last name still shows "Add profile".
                String name = (profile != null && profile.getFirstName() != null && !profile.getFirstName().equalsIgnoreCase("") && profile.getLastName() != null && !profile.getLastName().equalsIgnoreCase("")) ? (profile.getFirstName() + " " + profile.getLastName()) : "Add profile";

                // The photo URL is the base URL, then "api/image/", then the stored photo value.
                // When there is no photo the loader is not called, and the picture keeps whatever
                // it showed before.
                String url = profile != null && profile.getProfilePhotoUrl() != null && !profile.getProfilePhotoUrl().equalsIgnoreCase("") ? (CommonUtilities.getBaseUrl(context)+"api/image/"+profile.getProfilePhotoUrl()) : null;
                if(url != null) {
                    ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                    // The loaded image is cached in memory and on disk, so later header binds
                    // after notifyDataSetChanged don't fetch it again.
                    imageLoader.displayImage(url, profilePic, new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisc(true)
                            .showImageOnLoading(null)
                            .build());
                }
                TextView nameView = (TextView) convertView.findViewById(R.id.menu_profile_name);
                nameView.setText(name);

                break;

            case TYPE_FOOTER:
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.navigation_menu_footer, parent, false);
                }
                // The footer label comes from the DotVersion built from a fixed string.
                final DotVersion VERSION_NAME = new DotVersion("20.4.0");
                final TextView version  = (TextView) convertView.findViewById(R.id.menu_footer_version);
                version.setText(VERSION_NAME.getVersion());
                // The footer's version text and logo forward clicks with the footer's position,
                // which is size + 1.
                convertView.findViewById(R.id.menu_footer_version).setOnClickListener(
                        new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                ((ListView) parent).performItemClick(view, position, 0);
                            }
                        }
                );
                convertView.findViewById(R.id.menu_footer_logo).setOnClickListener(
                        new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                ((ListView) parent).performItemClick(view, position, 0);
                            }
                        }
                );
                break;

            case TYPE_MODULE:
                // Get view for item, or recycles
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.navigation_menu_item, parent, false);

                    // This is recycled
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.navigation_title);

                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Maps the list position back to a backing index. Position 1 reads items[0].
                Object dataObject = getItem(position - 1);

                // Populate the items in the list
                if (dataObject.getClass() == MyModule.class) {
                    MyModule data = (MyModule) dataObject;

                    // The tags are only set when pairing gives an Intent, so the row carries no
                    // intent tag when the result is null.
                    Intent intent = AppSupport.pairModuleIntent(data, parentActivity);

                    if(intent != null){
                        convertView.setTag(R.string.intent_store, intent);
                        convertView.setTag(R.string.mod_id_number, data.getModuleId());
                        convertView.setTag(R.string.name_store, data.getModuleTitle());
                    }

                    holder.title.setText(data.getModuleTitle());
                }

                break;
        }

        // Return rowView
        return convertView;
    }

    /**
     * Reads the identifier from ActivityMonitor and starts the fetch. execute must run on the UI
     * thread, which holds here because the constructor calls it while building the adapter.
     */
    private void retrieveProfile() {
        final ActivityMonitor appMonitor = new ActivityMonitor(context);
        String identifier = appMonitor.getIdentifier();
        EndUserRetriever cr = new EndUserRetriever(identifier, context);
        cr.execute();
    }

    /**
     * Builds the request URL on the calling thread, fetches the body on a worker thread, and
     * publishes the parsed user on the UI thread. The result travels in the retrievedEndUser
     * field; the String return value is not used for it.
     */
    private class EndUserRetriever extends AsyncTask<String, Void, String>{
        URL url;
        EndUser retrievedEndUser;

        public EndUserRetriever(String identifier, Context context){
            try {
                String baseUrl = CommonUtilities.getBaseUrl(context);
                // The URL is the base URL plus the user-by-identifier path, with the app id and
                // key taken from string resources as query parameters. If it cannot be built, the
                // exception is printed and url stays null.
                this.url = new URL(baseUrl + "api/user/identifier/" + identifier + "?app_id=" + context.getString(R.string.appID)+ "&api_key=" + context.getString(R.string.appKey));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        protected String doInBackground(String... params) {
            InputStream in;
            String str = null;
            // Both connect and read time out after 10000 ms, which is 10 seconds.
            int TIMEOUT_VALUE=10000;
            // This is reset to an empty EndUser before the request, so onPostExecute never assigns
            // null, even when the fetch fails.
            retrievedEndUser = new EndUser();

            try {
                URLConnection con = url.openConnection();
                con.setConnectTimeout(TIMEOUT_VALUE);
                con.setReadTimeout(TIMEOUT_VALUE);
                in = new BufferedInputStream(con.getInputStream());

                try {
                    final String DEFAULT_ENCODING = "UTF-8";
                    // The response is decoded as UTF-8 and read line by line. Each line gets a
                    // newline appended, so str keeps the line breaks of the body.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    str = sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block closes the stream whether or not the read succeeded.
                    in.close();
                }
            }
            catch(SocketTimeoutException e){
            }
            catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The body is parsed only when a response was read, so a failed request never replaces
            // the empty user.
            if(str != null) {
                EndUser retrievedItem = new EndUser();
                retrievedItem.populateFromJson(str);
                retrievedEndUser = retrievedItem;
            }
            return null;
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // This runs on the UI thread, so it can set the profile and ask the list to bind
            // again. The header is then rebuilt from the new profile.
            profile = retrievedEndUser;
            notifyDataSetChanged();
        }
    }
}
