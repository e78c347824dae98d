/*
 * Shows and edits the user's profile as a single list of rows: a photo row, section headers, text
 * fields and action buttons. On each resume except a return from the photo picker, a background
 * task loads the profile by device identifier and gives it to the adapter. The field rows write
 * their text back into that same EndUser object when they lose focus. The action button posts the
 * profile as an encrypted JSON payload, with any chosen photos, to create, edit, verify or delete
 * it. A successful create keeps the id the server returns and switches the button into a
 * verification state. In that state the next press reloads the profile and offers to resend the
 * text if it still has no id. Every request shows the shared progress dialog, and the task's
 * completion or a timeout dismisses it.
 */
package com.renbera.modules.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.helpers.EncryptionUtility;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the activity, its adapter and both background tasks, which run on
 * background threads but read and write them directly.
 */
public class ProfileActivity extends A3BannerNotificationActivity {

	/**
	 * Only one progress dialog is tracked; each request replaces it, and timedOut or the finishing
	 * task dismisses whichever dialog this field holds at that moment.
	 */
	private ProgressDialog dialog;
	/**
	 * Request kinds for ProfileUpdater; its constructor adds a different URL suffix for each, and
	 * a create posts to the base users URL with no suffix.
	 */
	private static final int CREATE_PROFILE = 0;
	private static final int UPDATE_PROFILE = 1;
	private static final int RESEND_TEXT = 2;
	private static final int DELETE_PROFILE = 3;
	
	/**
	 * Photo slots passed through the picker menus; currentPhotoType holds one of them while a
	 * picker is open and is set back to 0 once the result has been handled.
	 */
	private static final int COVER_PHOTO = 1;
	private static final int PROFILE_PHOTO = 2;
	
	/**
	 * Request codes for the gallery and the camera; onActivityResult handles both the same way and
	 * tells them apart only by what the returned Intent carries.
	 */
	private static final int GALLERY_REQUEST = 1887;
	private static final int CAMERA_REQUEST = 1888;
	
	/**
	 * Created in onCreate and kept for the whole activity; the background tasks replace its
	 * profile and ask it to redraw.
	 */
	private ProfileAdapter profileAdapter;
	/**
	 * Scaled bitmaps chosen in onActivityResult, held until the next upload; they are compressed
	 * into the multipart request only while the matching has-photo flag is true.
	 */
	private Bitmap selectedProfilePhoto;
	private Bitmap selectedCoverPhoto;
	/**
	 * Decide whether the picker menu offers "Remove Picture" and whether ProfileUpdater attaches
	 * that photo; removePicture, onActivityResult and a successful delete change them.
	 */
	private boolean hasProfilePhoto;
	private boolean hasCoverPhoto;
	private int currentPhotoType;
	// Set while the gallery or camera is open, so the return to this screen keeps the form.
	private boolean pickingPhoto;
	
	/**
	 * Row positions in the list; the adapter has no real items, so each position number alone
	 * decides what the row shows.
	 */
	private static final int NAME_HEADER = 1;
	private static final int FIRST_NAME_ROW = 2;
	private static final int LAST_NAME_ROW = 3;
	
	private static final int CONTACT_HEADER = 4;
	private static final int PHONE_ROW = 5;
	private static final int EMAIL_ROW = 6;
	
	private static final int LOCATION_HEADER = 7;
	private static final int ADDRESS_ROW = 8;
	private static final int ZIP_ROW = 9;
	
	private static final int SETTINGS_HEADER = 10;
	/**
	 * The last three rows exist only when the profile has an id, because getCount drops them
	 * otherwise.
	 */
	private static final int TAGS_BUTTON_ROW = 11;
	private static final int UPDATE_BUTTON_ROW = 12;
	private static final int DELETE_BUTTON_ROW = 13;
	
	private static final int PICTURE_ROW = 0;
	
	/**
	 * With a profile all 14 positions, 0 to 13, are shown; without one getCount returns 11, so
	 * positions 0 to 10 are shown.
	 */
	private static final int ROW_COUNT = 14;
	
	/**
	 * Set after a successful create; while it is true the main button shows the verification label
	 * and runs checkIfVerified. A verification that finds an id clears it.
	 */
	private boolean textSent = false;

	/**
	 * Id from the create response; the resend request puts it into its URL, so a resend needs a
	 * create that returned an id earlier in this activity.
	 */
	private String generatedEndUserId = "";
	
	/**
	 * Row layouts; a recycled convertView is reused only for a row of the same type, so each type
	 * keeps its own holder class in the view's tag.
	 */
	private static final int VIEW_TYPE_PICTURE = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	private static final int VIEW_TYPE_DATA_ENTRY = 2;
	private static final int VIEW_TYPE_BUTTON = 3;
	private static final int VIEW_TYPE_INLINE_BUTTON = 4;
	
	/**
	 * Must equal the number of distinct values getItemViewType can return, or the list could hand
	 * a row a view of the wrong layout.
	 */
	private static final int VIEW_TYPE_COUNT = 5;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		
		ImageButton menuButton = (ImageButton)findViewById(R.id.navigation_button);
		// The navigation button is not used on this screen.
		menuButton.setVisibility(View.GONE);
		
		TextView title = (TextView)findViewById(R.id.feature_title);
		title.setText(R.string.profile_page_title);
		
		// Rows come from getCount and getView, not from the empty list passed here.
		profileAdapter = new ProfileAdapter(this, R.id.profile_table, new ArrayList<Object>(), ProfileActivity.this);
		
		ListView profileList = (ListView)findViewById(R.id.profile_table);
		// Lets the EditText fields inside the rows take focus instead of the list taking it.
		profileList.setItemsCanFocus(true);
		profileList.setAdapter(profileAdapter);
		// Input rows draw their own divider view, so the list's dividers are turned off.
		profileList.setDivider(null);
		
		// Any touch on the list closes the keyboard; returning false lets scrolling and clicks go
		// on as usual.
		profileList.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}});
                
            
	}
	
	@Override
    protected void onResume(){
		super.onResume();
		// Runs on every resume but the return from the gallery or camera, and replaces the
		// adapter's profile with a fresh server copy; that return keeps the unsaved edits and the
		// photo just chosen.
		if(pickingPhoto){
			pickingPhoto = false;
		}
		else {
			// This also runs on the first start, after onCreate, so the form is always filled from
			// the server.
			retrieveProfile();
		}
	}
	
	/**
	 * Reads the device identifier from ActivityMonitor and starts a normal retrieval, whose
	 * onPostExecute replaces the adapter's profile and dismisses the dialog shown here.
	 */
	private void retrieveProfile(){
		ActivityMonitor monitor = new ActivityMonitor(ProfileActivity.this);
		String identifier = monitor.getIdentifier();
		
		// Not cancelable, so the screen stays blocked until the task dismisses it.
		dialog = ProgressDialog.show(ProfileActivity.this, "", "Loading...", true, false);
		
		EndUserRetriever profileRetriever = new EndUserRetriever(identifier, ProfileActivity.this, false);
		profileRetriever.execute();
	}

    /**
     * Builds every row from its position and from profile, the EndUser being edited in place;
     * field edits reach the server only through that object.
     */
    public class ProfileAdapter extends ArrayAdapter<Object>{
        
    	/**
    	 * Null until the first retrieval finishes; the retriever and a successful delete replace
    	 * it, and the field listeners call its setters directly.
    	 */
    	public EndUser profile;
    	private LayoutInflater inflater; 
        /**
         * One-shot flag set after a delete: the next bind of the picture row shows both
         * placeholders instead of the old image URLs, then clears it.
         */
        public boolean removePhotos = false;
        
        public ProfileAdapter(Context context, int textViewResourceId, ArrayList<Object> items, Activity parentActivity) {
            super(context, textViewResourceId, items);
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount(){
        	// Drops the tags, update and delete rows when there is no saved profile yet.
        	return hasProfile() ? ROW_COUNT : ROW_COUNT - 3;
        }
        
        /**
         * A profile counts as saved on the server only when its end-user id is non-null and not
         * empty.
         */
        private boolean hasProfile(){
        	return ((this.profile != null) && (this.profile.getEndUserId() != null) && !this.profile.getEndUserId().equalsIgnoreCase(""));
        }
        
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        /**
         * Maps positions to layouts; a position outside the cases stays VIEW_TYPE_PICTURE.
         */
        @Override
        public int getItemViewType(int position) {
        	
        	int viewType = VIEW_TYPE_PICTURE;
        	switch(position)
        	{
        		case PICTURE_ROW:
        			viewType = VIEW_TYPE_PICTURE;
        			break;
        			
        		case NAME_HEADER:
        		case CONTACT_HEADER:
        		case LOCATION_HEADER:
        			viewType = VIEW_TYPE_HEADER;
        			break;
        			
        		case FIRST_NAME_ROW:
        		case LAST_NAME_ROW:
        		case PHONE_ROW:
        		case EMAIL_ROW:
        		case ADDRESS_ROW:
        		case ZIP_ROW:
        			viewType = VIEW_TYPE_DATA_ENTRY;
        			break;
        		
        		case SETTINGS_HEADER:
        			// The settings position doubles as the create button when there is no profile:
        			// getCount is 11 then, so position 10 is the last row and becomes the button.
        			viewType = hasProfile() ? VIEW_TYPE_HEADER : VIEW_TYPE_BUTTON;
        			break;
        			
        		case TAGS_BUTTON_ROW:
        			viewType = VIEW_TYPE_INLINE_BUTTON;
        			break;
        		case UPDATE_BUTTON_ROW:
        		case DELETE_BUTTON_ROW:
        			viewType = VIEW_TYPE_BUTTON;
        			break;
        		
        	}
            return viewType;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
        	
        	HeaderViewHolder headerViewHolder;
        	InputViewHolder inputViewHolder;
        	ButtonViewHolder buttonViewHolder;
        	InlineButtonViewHolder inlineButtonViewHolder;
        	
        	// The convertView passed in, if any, already has this row type's layout, so its tag
        	// can be cast to the matching holder.
        	int rowType = getItemViewType(position);

        	switch (rowType)
        	{
	        	case VIEW_TYPE_PICTURE:
	        	{
	        		// The picture row keeps no holder and looks up both image views on every bind.
	        		if (convertView == null) {
	                    convertView = inflater.inflate(R.layout.profile_page_picture, parent, false);
	            	}
	        		
	        		CircularImageView circularImageView = (CircularImageView) convertView.findViewById(R.id.profile_picture);
	        		circularImageView.setBorderColor(Color.parseColor("#F5F5F5"));
	        		circularImageView.setBorderWidth(4);
	        		
	        		final ImageView coverPhoto = (ImageView) convertView.findViewById(R.id.profile_cover_photo);
	        		// After a delete the cover shows the placeholder even if the profile object
	        		// still had a URL.
	        		if(removePhotos){
	        			coverPhoto.setImageDrawable(getResources().getDrawable(R.drawable.photo_placeholder));
	        		}else {
		        		if((profile != null) && (profile.getCoverPhotoUrl() != null) && !profile.getCoverPhotoUrl().equalsIgnoreCase("")){
		        			// The stored value is a file name under the server's image path, for
		        			// example base URL plus "api/image/" plus "cover.jpg".
		        			String url = CommonUtilities.getBaseUrl(context) + "api/image/" + profile.getCoverPhotoUrl();
		        			ImageLoader loader = CommonUtilities.getImageLoader(context);
		        			// Images are cached in memory and on disk, and no image is shown while
		        			// loading, so the view keeps its current picture until the download
		        			// finishes.
		        			DisplayImageOptions options = new DisplayImageOptions.Builder()
		        		    			.cacheInMemory(true)
		        		    			.cacheOnDisc(true)
		        		    			.showImageOnLoading(null)
		        		    			.build();
		        			loader.displayImage(url, coverPhoto,
		        					options,
		        					new SimpleImageLoadingListener(){
		        			    			@Override
		        			    			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        			    				// The crop scale is set only when an image arrives,
		        			    				// so the placeholder keeps the scale type it already
		        			    				// has.
		        			    				coverPhoto.setScaleType(ScaleType.CENTER_CROP);
		        			    			}
		        					});
		        		}
	        		}
	        		
	        		// The listener is set again on every bind, so it always reads the current
	        		// hasCoverPhoto flag.
	        		coverPhoto.setOnClickListener(new OnClickListener(){

	        			@Override
	        			public void onClick(View v){
	        				hideKeyboard();
	        				// Menu indexes must match handlePictureOptions: 0 gallery, 1 camera,
	        				// then either 2 remove and 3 cancel, or 2 cancel when there is no
	        				// photo to remove.
	        				int numItems = hasCoverPhoto ? 4 : 3;
	        				String [] items = new String[numItems]; 
	        				items[0] = "Select from gallery";
	        				items[1] = "Take picture";
	        				if(hasCoverPhoto){
	        					items[2] = "Remove Picture";
	        					items[3] = "Cancel";
	        				}
	        				else {
	        					items[2] = "Cancel";
	        				}
	        				
	        				AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        			    builder.setTitle("Add a cover photo")
	        			           .setItems(items, new DialogInterface.OnClickListener() {
	        			               public void onClick(DialogInterface dialog, int which) {
	        			               // The 'which' argument contains the index position
	        			               // of the selected item
	        			            	   handlePictureOptions(dialog, which, COVER_PHOTO);
	        			               }
	        			            });
	        			    builder.create();
	        			    builder.show();
	        			}
	        		});
	        		
	        		if(removePhotos){
	        			circularImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkin_profile_placeholder));
	        		}else {
		        		// Same loading as the cover photo, but with no listener, so the circular
		        		// view's own scaling applies.
		        		if((profile != null) && (profile.getProfilePhotoUrl() != null) && !profile.getProfilePhotoUrl().equalsIgnoreCase("")){
		        			String url = CommonUtilities.getBaseUrl(context) + "api/image/" + profile.getProfilePhotoUrl();
		        			ImageLoader loader = CommonUtilities.getImageLoader(context);
		        			DisplayImageOptions options = new DisplayImageOptions.Builder()
		        		    			.cacheInMemory(true)
		        		    			.cacheOnDisc(true)
		        		    			.showImageOnLoading(null)
		        		    			.build();
		        			loader.displayImage(url, circularImageView, options);
		        		}
	        		}
	        		
	        		circularImageView.setOnClickListener(new OnClickListener(){

	        			@Override
	        			public void onClick(View v) {
	        				hideKeyboard();
	        				
	        				// Same menu layout as the cover photo, keyed on hasProfilePhoto.
	        				int numItems = hasProfilePhoto ? 4 : 3;
	        				String [] items = new String[numItems]; 
	        				items[0] = "Select from gallery";
	        				items[1] = "Take picture";
	        				if(hasProfilePhoto){
	        					items[2] = "Remove Picture";
	        					items[3] = "Cancel";
	        				}
	        				else {
	        					items[2] = "Cancel";
	        				}
	        				
	        				AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        			    builder.setTitle("Add a profile picture")
	        			           .setItems(items, new DialogInterface.OnClickListener() {
	        			               public void onClick(DialogInterface dialog, int which) {
	        			               // The 'which' argument contains the index position
	        			               // of the selected item
	        			            	   handlePictureOptions(dialog, which, PROFILE_PHOTO);
	        			               }
	        			            });
	        			    builder.create();
	        			    builder.show();
	        			}
	        		});
	        		
	        		// Clearing the flag here makes the placeholder one-shot; later binds load the
	        		// profile's URLs again.
	        		removePhotos = false;
	        		
	            	break;
	        	}
        		case VIEW_TYPE_HEADER:
        		{
        			// Header rows keep a holder with the title view, made once per inflated
        			// layout.
        			if (convertView == null) {
        				//Initialization for the view
                        convertView = inflater.inflate(R.layout.edit_table_header, parent, false);
                        
                        headerViewHolder = new HeaderViewHolder();
                        headerViewHolder.title = (TextView) convertView.findViewById(R.id.edit_header_title);

                        convertView.setTag(headerViewHolder);
            		} else {

                        headerViewHolder = (HeaderViewHolder) convertView.getTag();

            		}
        			
        			// Picks the header text from the position; the settings title is a fixed
        			// string rather than a resource.
        			switch(position){
        			case NAME_HEADER:
        				headerViewHolder.title.setText(R.string.profile_name_header);
        				break;
        			case CONTACT_HEADER:
        				headerViewHolder.title.setText(R.string.profile_contact_header);
        				break;
        			case LOCATION_HEADER:
        				headerViewHolder.title.setText(R.string.profile_address_header);
        				break;
        			case SETTINGS_HEADER:
        				headerViewHolder.title.setText("SETTINGS");
        				break;
        			}
        			
        			break;
        		}
        		case VIEW_TYPE_DATA_ENTRY:
        		{
	        		// Input rows share one layout and holder; the switch below sets the label,
	        		// text, keyboard and listener for each field.
	        		if (convertView == null) {
	                    convertView = inflater.inflate(R.layout.edit_table_input_row, parent, false);
	                    
	                    inputViewHolder = new InputViewHolder();
	                    inputViewHolder.label = (TextView) convertView.findViewById(R.id.edit_table_input_label);
	                    inputViewHolder.input = (EditText) convertView.findViewById(R.id.edit_table_input_field);
	                    
	                    convertView.setTag(inputViewHolder);
	        		} else {
	                    inputViewHolder = (InputViewHolder) convertView.getTag();
	        		}
	        		
	        		// The divider shows under the first field of each pair (first name, phone,
	        		// street) and is hidden under the second.
	        		View divider = convertView.findViewById(R.id.edit_table_input_divider);
	        		
	        		// A recycled row may have served another field; its length limit, keyboard and
	        		// phone formatting go before this field sets its own.
	        		inputViewHolder.input.setFilters(new InputFilter[0]);
	        		inputViewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
	        		inputViewHolder.input.removeTextChangedListener(inputViewHolder.phoneFormatter);
	        		
	        		switch(position)
	        		{
		        		case FIRST_NAME_ROW:
		        			
		        			inputViewHolder.label.setText(R.string.profile_first_name_label);
		        			divider.setVisibility(View.VISIBLE);
		        			
		        			// Null or empty values are written as an empty string so a recycled
		        			// field never keeps another row's text.
		        			if ((profile != null) && (profile.getFirstName() != null) && !profile.getFirstName().equalsIgnoreCase("")){
		        				inputViewHolder.input.setText(profile.getFirstName());
		        			}
		        			else {
		        				inputViewHolder.input.setText("");
		        			}
		        			
		        			inputViewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		        			inputViewHolder.input.setHint(R.string.field_hint_required);
		        			
		        			// Focus loss is the only path from a field to the profile, which is
		        			// why the main button clears focus before it submits. The listener
		        			// replaces the one from the row's previous use.
		        			inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener(){

		        				@Override
		        				public void onFocusChange(View v, boolean hasFocus) {
		        					if(!hasFocus){
		        						EditText fieldInput = (EditText)v;
		        						profile.setFirstName(fieldInput.getText().toString());
		        					}
		        				}
		        				
		        			});
		        			
		        			break;
		        		case LAST_NAME_ROW:
		        			
		        			inputViewHolder.label.setText(R.string.profile_last_name_label);
		        			divider.setVisibility(View.GONE);
		        			
		        			if ((profile != null) && (profile.getLastName() != null) && !profile.getLastName().equalsIgnoreCase("")){
		        				inputViewHolder.input.setText(profile.getLastName());
		        			}
		        			else {
		        				inputViewHolder.input.setText("");
		        			}
		        			
		        			inputViewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		        			inputViewHolder.input.setHint(R.string.field_hint_required);
		        			
		        			inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener(){

		        				@Override
		        				public void onFocusChange(View v, boolean hasFocus) {
		        					if(!hasFocus){
		        						EditText fieldInput = (EditText)v;
		        						profile.setLastName(fieldInput.getText().toString());
		        					}
		        				}
		        				
		        			});
		        			
		        			break;
		        		case PHONE_ROW:
		        			
		        			inputViewHolder.label.setText(R.string.profile_phone_label);
		        			divider.setVisibility(View.VISIBLE);
		        			
		        			if ((profile != null) && (profile.getPhoneNumber() != null) && !profile.getPhoneNumber().equalsIgnoreCase("")){
		        				// Stored numbers over 14 characters lose their first three before
		        				// display; for example "+1 (555) 123-4567" (17 characters) shows
		        				// as "(555) 123-4567", which fits the 14-character limit below.
		        				if(profile.getPhoneNumber().length() > 14){
		        					String numberMinusCountry = profile.getPhoneNumber().substring(3);
		        					inputViewHolder.input.setText(numberMinusCountry);
		        				}
		        				else {
		        					inputViewHolder.input.setText(profile.getPhoneNumber());
		        				}
		        			}
		        			else {
		        				inputViewHolder.input.setText("");
		        			}
		        			
		        			inputViewHolder.input.setHint(R.string.field_hint_required);
		        			
		        			inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener(){

		        				@Override
		        				public void onFocusChange(View v, boolean hasFocus) {
		        					if(!hasFocus){
		        						EditText fieldInput = (EditText)v;
		        						// Saves the text as shown, including any punctuation the
		        						// phone formatter inserted.
		        						profile.setPhoneNumber(fieldInput.getText().toString());
		        					}
		        				}
		        				
		        			});
		        			
		        			// The formatter is attached after setText, so it reformats only what
		        			// the user types from here on.
		        			inputViewHolder.input.addTextChangedListener(inputViewHolder.phoneFormatter);
		        			inputViewHolder.input.setInputType(InputType.TYPE_CLASS_PHONE);
		        			inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		        			
		        			// The limit counts every character, formatting included, and matches
		        			// the 14-character cut used when displaying.
		        			InputFilter filters[] = new InputFilter[1];
		        			filters[0] = new InputFilter.LengthFilter(14);
		        			inputViewHolder.input.setFilters(filters);
		        			break;
		        		case EMAIL_ROW:
		        			
		        			inputViewHolder.label.setText(R.string.profile_email_label);
		        			divider.setVisibility(View.GONE);
		        			
		        			if ((profile != null) && (profile.getEmail() != null) && !profile.getEmail().equalsIgnoreCase("")){
		        				inputViewHolder.input.setText(profile.getEmail());
		        			}
		        			else {
		        				inputViewHolder.input.setText("");
		        			}
		        			
		        			inputViewHolder.input.setHint(R.string.field_hint_required);
		        			// The keyboard's action key moves focus to the next field rather than
		        			// closing the keyboard.
		        			inputViewHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		        			
		        			inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener(){

		        				@Override
		        				public void onFocusChange(View v, boolean hasFocus) {
		        					if(!hasFocus){
		        						EditText fieldInput = (EditText)v;
		        						profile.setEmail(fieldInput.getText().toString());
		        					}
		        				}
		        				
		        			});
		        			
		        			break;
		        		case ADDRESS_ROW:
		        			
		        			inputViewHolder.label.setText(R.string.profile_street_label);
		        			divider.setVisibility(View.VISIBLE);
		        			
		        			if ((profile != null) && (profile.getStreetAddress() != null) && !profile.getStreetAddress().equalsIgnoreCase("")){
		        				inputViewHolder.input.setText(profile.getStreetAddress());
		        			}
		        			else {
		        				inputViewHolder.input.setText("");
		        			}
		        			
		        			// Capitalizes each word, unlike the name fields, which capitalize only
		        			// the start of a sentence.
		        			inputViewHolder.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		        			
		        			inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener(){

		        				@Override
		        				public void onFocusChange(View v, boolean hasFocus) {
		        					if(!hasFocus){
		        						EditText fieldInput = (EditText)v;
		        						profile.setStreetAddress(fieldInput.getText().toString());
		        					}
		        				}
		        				
		        			});
		        			
		        			break;
		        		case ZIP_ROW:
		        			
		        			inputViewHolder.label.setText(R.string.profile_zip_label);
		        			divider.setVisibility(View.GONE);
		        			
		        			if ((profile != null) && (profile.getPostalCode() != null) && !profile.getPostalCode().equalsIgnoreCase("")){
		        				inputViewHolder.input.setText(profile.getPostalCode());
		        			}
		        			else {
		        				inputViewHolder.input.setText("");
		        			}
		        			
		        			inputViewHolder.input.setOnFocusChangeListener(new OnFocusChangeListener(){

		        				@Override
		        				public void onFocusChange(View v, boolean hasFocus) {
		        					if(!hasFocus){
		        						EditText fieldInput = (EditText)v;
		        						profile.setPostalCode(fieldInput.getText().toString());
		        					}
		        				}
		        				
		        			});
		        			
		        			// Five characters with a number keyboard; set after the text, as the
		        			// phone filter is.
		        			InputFilter zipFilters[] = new InputFilter[1];
		        			zipFilters[0] = new InputFilter.LengthFilter(5);
		        			inputViewHolder.input.setFilters(zipFilters);
		        			inputViewHolder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
		        			break;
	        			
	        		}
	        		break;
        		}
        		case VIEW_TYPE_BUTTON:
        		{
	        		// Button rows keep a holder with their single button.
	        		if (convertView == null) {
                        convertView = inflater.inflate(R.layout.edit_table_button_row, parent, false);
                        
                        buttonViewHolder = new ButtonViewHolder();
                        buttonViewHolder.actionButton = (Button) convertView.findViewById(R.id.edit_table_button);

                        convertView.setTag(buttonViewHolder);
            		} else {

                        buttonViewHolder = (ButtonViewHolder) convertView.getTag();

            		}
	        		
	        		switch(position){
	        			// The settings position reaches this case only when there is no profile,
	        			// so the create button and the update button share this code.
	        			case SETTINGS_HEADER:
	        			case UPDATE_BUTTON_ROW:
	        				
	        				int buttonString;
	        				
	        				// textSent is checked first, so after a create the button shows the
	        				// verification label even if the profile has an id.
	        				if(textSent){
	        					buttonString = R.string.profile_update_button_text_label;
	        				} else if (hasProfile()) {
	        					buttonString = R.string.profile_update_button_label;
	        				} else {
	        					buttonString = R.string.profile_new_button_label;
	        				}
	        				
	        				buttonViewHolder.actionButton.setText(buttonString);
	        				buttonViewHolder.actionButton.setTextColor(Color.parseColor("#007FFF"));
	        				
	        				buttonViewHolder.actionButton.setOnClickListener(new OnClickListener(){
	
	        					@Override
	        					public void onClick(View v) {
	        						// A field that still has the focus hands its text to the
	        						// profile as it loses it.
	        						View focused = v.getRootView().findFocus();
	        						if(focused != null){
	        							focused.clearFocus();
	        						}
	        						// Branches in the same order as the label: verify after a
	        						// create, update when there is an id, otherwise create.
	        						if(textSent){
	        							checkIfVerified();
	        						}
	        						else if((profile.getEndUserId() != null) && !profile.getEndUserId().equalsIgnoreCase("")){
		        						updateProfile();
		        					}
		        					else {
		        						createProfile();
		        					}
	        						
	        					}	
	        				});
	        				
	        				break;
	        			// Delete asks for confirmation first; only OK starts the request.
	        			case DELETE_BUTTON_ROW:
	        				buttonViewHolder.actionButton.setText(R.string.profile_delete_button_label);
	        				buttonViewHolder.actionButton.setTextColor(Color.RED);
	        				
	        				buttonViewHolder.actionButton.setOnClickListener(new OnClickListener(){
	
	        					@Override
	        					public void onClick(View v) {
	        						
	        	        			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        	        			builder.setMessage("Are you sure you want to delete your profile?");
	        	        			builder.setCancelable(true);
	        	        			builder.setPositiveButton("OK", 
	        	        	        		new DialogInterface.OnClickListener()
	        	        	        		{
	        	        	        			@Override
	        	        	        			public void onClick(DialogInterface dialog, int id)
	        	        	        			{
	        	        	        				dialog.cancel();
	        	        	        				deleteProfile();
	        	        	        			}
	        	        	        		});
	        	        			
	        	        			builder.setNegativeButton("Cancel", 
	        	        	        		new DialogInterface.OnClickListener()
	        	        	        		{
	        	        	        			@Override
	        	        	        			public void onClick(DialogInterface dialog, int id)
	        	        	        			{
	        	        	        				dialog.cancel();
	        	        	        			}
	        	        	        		});
	
	        	        			AlertDialog alert = builder.create();
	        	        			alert.show();
	        					}	
	        				});
	        				
	        				break;
	        		}
	        		
	        		break;
        		}
        		case VIEW_TYPE_INLINE_BUTTON:
        		{
        			if (convertView == null) {
                        convertView = inflater.inflate(R.layout.edit_table_inline_button_row, parent, false);
                        
                        inlineButtonViewHolder = new InlineButtonViewHolder();
                        inlineButtonViewHolder.inlineButton = (Button) convertView.findViewById(R.id.edit_table_inline_button);

                        convertView.setTag(inlineButtonViewHolder);
            		} else {
                        inlineButtonViewHolder = (InlineButtonViewHolder) convertView.getTag();
            		}
        			
        			// The tags button takes its title from the app's configuration and opens the
        			// tags screen.
        			HomeInfo homeInfo = ConfigurationManager.getInstance(ProfileActivity.this).getHomeInfo();
        			inlineButtonViewHolder.inlineButton.setText(homeInfo.getTags_title());
        			inlineButtonViewHolder.inlineButton.setTextColor(Color.BLACK);
        			
        			inlineButtonViewHolder.inlineButton.setOnClickListener(new OnClickListener(){

    					@Override
    					public void onClick(View v) {
    						Intent tagsIntent = new Intent(ProfileActivity.this, TagsActivity.class);
    						// This row exists only when hasProfile is true, so the id passed here
    						// is never empty.
    						tagsIntent.putExtra(TagsActivity.TAG_END_USER_ID, profile.getEndUserId());
    						startActivity(tagsIntent);
    					}	
    				});
        			
        			break;
        		}
    		}
        	
            return convertView;
        	
        }
    }
    
    /**
     * Holders are kept in each row's tag so rebinding skips findViewById.
     */
    static class HeaderViewHolder {
        TextView title;
    }
    
    static class InputViewHolder {
    	TextView label;
        EditText input;
        /**
         * Each input row owns one formatter instance, so getView can remove exactly the watcher it
         * added earlier before reusing the row.
         */
        PhoneNumberFormattingTextWatcher phoneFormatter = new PhoneNumberFormattingTextWatcher();
    }
    
    static class ButtonViewHolder {
        Button actionButton;
    }
    
    static class InlineButtonViewHolder {
        Button inlineButton;
    }
    
    /**
     * which is the tapped menu index. For gallery and camera, the slot and pickingPhoto are set
     * before the picker launches, so onActivityResult knows which photo to fill and onResume keeps
     * the unsaved form.
     */
    private void handlePictureOptions(DialogInterface dialog, int which, int photoType){
    	
        switch (which){
	        case 0:
	        	//On Photo Upload Selection
	        	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        	currentPhotoType = photoType;
	        	pickingPhoto = true;
	        	startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
	        	
	            break;
	            
	        case 1:
	        	//On Camera Upload
	            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            currentPhotoType = photoType;
	            pickingPhoto = true;
	            startActivityForResult(cameraIntent, CAMERA_REQUEST);
	        	
	            break;
	
	        // Index 2 means Remove only when the slot has a photo; when it has none, index 2 is
	        // Cancel, the check fails and the dialog is simply dismissed.
	        case 2:
	            //On Remove Photo
	        	
	        	if((photoType == COVER_PHOTO && hasCoverPhoto) || (photoType == PROFILE_PHOTO && hasProfilePhoto)){
	        		removePicture(photoType);
	        	}
	        	
	        	dialog.dismiss();

	            break;
	
	        case 3:
	            //On Cancel
	        	dialog.dismiss();
	            break;
        }
    }
    
    /**
     * Clears one slot in four places: the activity flag, the held bitmap, the visible image and
     * the profile's has-photo flag that is sent in the JSON.
     */
    private void removePicture(int photoType){
		
    	if(photoType == COVER_PHOTO){
			hasCoverPhoto = false;
			
			ImageView photo = (ImageView)findViewById(R.id.profile_cover_photo);
			selectedCoverPhoto = null;
			
			photo.setImageDrawable(getResources().getDrawable(R.drawable.photo_placeholder));
			// The cover placeholder is centered rather than cropped.
			photo.setScaleType(ScaleType.CENTER);
			
			profileAdapter.profile.setHasCoverPhoto(false);
		}
		else{
			hasProfilePhoto = false;
			
			ImageView photo = (ImageView)findViewById(R.id.profile_picture);
			selectedProfilePhoto = null;
			
			photo.setImageDrawable(getResources().getDrawable(R.drawable.checkin_profile_placeholder));
			
			profileAdapter.profile.setHasProfilePhoto(false);
		}
	}
    
    /**
     * Hides the keyboard for whichever view has focus; with no focused view there is nothing to
     * hide.
     */
    private void hideKeyboard(){
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	View focusedView = ProfileActivity.this.getCurrentFocus();
    	if (focusedView != null) {
    		imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick does nothing, so the slot keeps its previous photo and flags.
        if (resultCode == RESULT_OK) {
        	
        	if ((requestCode == GALLERY_REQUEST) || (requestCode == CAMERA_REQUEST)) {
	           
        		// The slot is emptied first and then marked as having a photo; if the decode below
        		// fails, the catch empties it again.
        		removePicture(currentPhotoType);
        		
        		if(currentPhotoType == COVER_PHOTO){
        			selectedCoverPhoto = null;
					hasCoverPhoto = true;
					profileAdapter.profile.setHasCoverPhoto(true);
        		}
        		else
        		{
        			selectedProfilePhoto = null;
					hasProfilePhoto = true;
					profileAdapter.profile.setHasProfilePhoto(true);
        		}
        		
               	try {
            		
                	Bitmap bitMap = null;
            		Uri imageUri = null;
            		
            		// The gallery returns a content Uri. The camera returns only a thumbnail in
            		// the "data" extra, which is written to a cache file so it can be read back by
            		// Uri for orientation.
            		if(data.getData() != null){
	            		imageUri = data.getData();
	                    bitMap  = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            		}
            		else if(data.hasExtra("data")){
	            		Bundle extras = data.getExtras();
	                    File file = File.createTempFile("temp", ".png", getCacheDir());
	                    FileOutputStream filecon = new FileOutputStream(file);
	                     
	                    imageUri = Uri.fromFile(file);
	                     
	                    bitMap = (Bitmap) extras.get("data");
	                    bitMap.compress(CompressFormat.JPEG, 90, filecon);
	                    filecon.close();
            		}
                    
            		
                    // Orientation defaults to 1, which matches none of the rotation cases, so the
                    // matrix stays identity.
                    ExifInterface exif = new ExifInterface (getContentResolver().openInputStream(imageUri));
            		
                    int orientation = exif.getAttributeInt (ExifInterface.TAG_ORIENTATION, 1);
                    Matrix matrix = new Matrix ();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90){
                        matrix.postRotate (90);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate (180);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
                        matrix.postRotate (270);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_UNDEFINED){
                        String[] columns = { MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.ORIENTATION };

                        Cursor cursor = context.getContentResolver().query(imageUri, columns, null, null, null);

                        // The first (zero index) entry of the results should be the image, so lets move to it
                        if (cursor!=null){
                            cursor.moveToFirst();

                            int orientationColumnIndex = cursor.getColumnIndex(columns[1]);
                            int orientationDegree = cursor.getInt(orientationColumnIndex);
                            matrix.postRotate (orientationDegree);
                            cursor.close();
                        }
                    }

                    // Applies the rotation; with an identity matrix the bitmap keeps its size and
                    // content.
                    bitMap = Bitmap.createBitmap (bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
            		
            		// Keeps the aspect ratio while fixing the width: a 3000x4000 photo gives a
            		// ratio of 1.333, so a cover becomes 1200x1600 and a profile photo 800x1066
            		// after truncation.
            		double ratio = (double)bitMap.getHeight() / (double)bitMap.getWidth();
            		
            		if(currentPhotoType == COVER_PHOTO){
	            		
            			int targetX = 1200;
	            		int targetY = (int)(targetX * ratio);
	            		selectedCoverPhoto = Bitmap.createScaledBitmap(bitMap, targetX, targetY, true);
            		}
            		else {
            			int targetX = 800;
	            		int targetY = (int)(targetX * ratio);
	            		selectedProfilePhoto = Bitmap.createScaledBitmap(bitMap, targetX, targetY, true);
            		}
            		
                    if(currentPhotoType == COVER_PHOTO){
                    	ImageView photo = (ImageView)findViewById(R.id.profile_cover_photo);
                    	photo.setImageBitmap(selectedCoverPhoto);
                    	photo.setScaleType(ScaleType.CENTER_CROP);
                    }
                    else {
                    	CircularImageView photo = (CircularImageView)findViewById(R.id.profile_picture);
                    	photo.setImageBitmap(selectedProfilePhoto);
                    }
                    // Resets the slot so a later result cannot reuse it by mistake.
                    currentPhotoType = 0;
                     
                } catch (Exception e) {

                    e.printStackTrace();
                    // Nothing usable was picked, so the slot stays empty.
                    removePicture(currentPhotoType);
                } 
        	}
        }
    }
    
	/**
	 * Checks the profile locally before creating; if it is incomplete, validateEndUser supplies
	 * the message shown and no request is sent.
	 */
	private void createProfile(){
		if(profileAdapter.profile.profileIsComplete()){
			dialog = ProgressDialog.show(ProfileActivity.this, "", "Submitting...", true, false);
    		
    		ProfileUpdater updater = new ProfileUpdater(profileAdapter.profile, ProfileActivity.this, CREATE_PROFILE);
    		updater.execute();
		}
		else {
			String errorMessage = profileAdapter.profile.validateEndUser();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(errorMessage);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", 
        		new DialogInterface.OnClickListener()
        		{
        			@Override
        			public void onClick(DialogInterface dialog, int id)
        			{
        				dialog.cancel();
        			}
        		});
			
			AlertDialog alert = builder.create();
			alert.show();	
		}
	}
	
	/**
	 * Updates send the profile without the local completeness check that create uses.
	 */
	private void updateProfile(){
		dialog = ProgressDialog.show(ProfileActivity.this, "", "Submitting...", true, false);
		
		ProfileUpdater updater = new ProfileUpdater(profileAdapter.profile, ProfileActivity.this, UPDATE_PROFILE);
		updater.execute();
	}
	
	/**
	 * Shown when verification finds no id; Resend posts to the verify URL, and Cancel leaves
	 * textSent set so the button stays in verification mode.
	 */
	private void askForResend(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("We couldn't verify your profile status. Would you like to resend your verification text?");
		builder.setCancelable(true);
		builder.setPositiveButton("Resend", 
    		new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int id)
    			{
    				dialog.cancel();
    				resendText();
    			}
    		});
		builder.setNegativeButton("Cancel", 
    		new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int id)
    			{
    				dialog.cancel();
    			}
    		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Uses the RESEND_TEXT URL, which is built from generatedEndUserId, not from the profile.
	 */
	private void resendText(){
		dialog = ProgressDialog.show(ProfileActivity.this, "", "Submitting...", true, false);
		ProfileUpdater updater = new ProfileUpdater(profileAdapter.profile, ProfileActivity.this, RESEND_TEXT);
		updater.execute();
	}
	
	/**
	 * Looks up the profile by the device id the retriever copied onto it; the true flag makes the
	 * retriever check for an id instead of always replacing the profile.
	 */
	private void checkIfVerified(){
		String identifier = profileAdapter.profile.getDeviceId();
		
		dialog = ProgressDialog.show(ProfileActivity.this, "", "Loading...", true, false);
		
		EndUserRetriever profileRetriever = new EndUserRetriever(identifier, ProfileActivity.this, true);
		profileRetriever.execute();
	}
	
	private void deleteProfile(){
		dialog = ProgressDialog.show(ProfileActivity.this, "", "Submitting...", true, false);
		
		ProfileUpdater updater = new ProfileUpdater(profileAdapter.profile, ProfileActivity.this, DELETE_PROFILE);
		updater.execute();
	}
	
	/**
	 * Dismisses the shared progress dialog and shows a message with no buttons; it is cancelable,
	 * so back or an outside tap closes it.
	 */
	private void timedOut(){
		
		// Called from background tasks, so the dialogs are handled on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
				builder.setMessage("We're having trouble connecting. Please try again later.");
				builder.setCancelable(true);
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * Sends one create, edit, resend or delete request. The URL is fixed in the constructor, the
	 * POST runs in doInBackground, and onPostExecute updates the screen.
	 */
	private class ProfileUpdater extends AsyncTask<String, Void, String>
	{
		int requestType;
		String url;
		EndUser data;
		// Set when the request fails or is refused, so no success is shown for it.
		boolean failed;
		
		public ProfileUpdater(EndUser profile, Context context, int requestType)
		{
			this.data = profile;
			this.requestType = requestType;

			String baseUrl = CommonUtilities.getBaseUrl(context);
			
			// Base URL for all types, for example base plus "api/users/" plus the app id; a resend
			// then adds "/" plus the generated id plus "/verify".
			this.url = baseUrl + "api/users/" + context.getString(R.string.appID);
			
			switch(this.requestType)
			{
				case RESEND_TEXT:
					
					this.url += "/" + generatedEndUserId + "/verify";
					break;
					
				case UPDATE_PROFILE:
					this.url += "/"+ profile.getEndUserId() + "/edit";
					break;
				case DELETE_PROFILE:
					this.url += "/identifier/" + profile.getDeviceId() + "/delete";
					break;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			
			String responseString = null;
			
			// A new client per request; the finally block shuts down its connections however the
			// request ends.
			HttpClient client = new DefaultHttpClient();
			
			try{
				HttpPost httppost = new HttpPost(url);
		    
				
				// The profile travels only as encrypted JSON; if encryption returns null, an
				// IOException takes the same failure path as a network error.
				String json = buildJsonString(data);
				
				EncryptionUtility encrypter =	EncryptionUtility.getInstance(context);
				String encrypted = encrypter.encryptData(json);
				if(encrypted == null){
					throw new IOException("The profile could not be encrypted");
				}
				
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			    // Browser-compatible mode writes the parts the way an HTML form upload does.
			    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			    builder.addTextBody("encrypted_payload", encrypted);
		    
			    // Photos are sent at JPEG quality 100 only when their flag is true, so a slot that
			    // was cleared is not uploaded.
			    if(hasProfilePhoto){
			    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
			    	selectedProfilePhoto.compress(CompressFormat.JPEG, 100, bos);
			    	byte[] bitmapData = bos.toByteArray();
			    	builder.addPart("file", new ByteArrayBody(bitmapData, "image/jpeg", "profile.jpeg"));
			    }
			    
			    if(hasCoverPhoto){
			    	ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			    	selectedCoverPhoto.compress(CompressFormat.JPEG, 100, bos2);
			    	byte[] coverBitmapData = bos2.toByteArray();
			    	builder.addPart("file2", new ByteArrayBody(coverBitmapData, "image/jpeg", "cover.jpeg"));
			    }
			    
			    httppost.setEntity(builder.build());
			    
				HttpResponse httpResponse = client.execute(httppost);
				// A request that the server refuses fails as an I/O error does.
				if(httpResponse.getStatusLine().getStatusCode() >= 300){
					throw new IOException(httpResponse.getStatusLine().toString());
				}
				
				HttpEntity entity = httpResponse.getEntity();
				
				// Only a create reads the body, and only when the length is known and positive; an
				// unknown length (-1) skips reading it.
				if(requestType == CREATE_PROFILE && entity != null && entity.getContentLength() > 0){
					
					StringBuilder sb = new StringBuilder();
					
					try {
						// Reads the whole body into one string before parsing it as JSON.
						BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()), 65728);
						String line = null;
				
						while((line = reader.readLine()) != null)
						{
							sb.append(line);
						}
						
						JSONObject jObject = new JSONObject(sb.toString());
						
						// getString throws when "id" is missing; the generic catch then leaves
						// generatedEndUserId as it was.
						if(jObject.getString("id") != null){
							generatedEndUserId = jObject.getString("id");
						}
					
					} catch (IOException e) {
						e.printStackTrace();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
					entity.consumeContent();
				}
			    
			}catch(SocketTimeoutException e) {
				failed = true;
                timedOut();
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
				timedOut();
			} finally {
			    // When HttpClient instance is no longer needed, shut down the connection manager to ensure immediate deallocation of all system resources
			    client.getConnectionManager().shutdown();
			}
			
			// Always null here; the results reach the screen through fields such as failed and
			// generatedEndUserId.
			return responseString;
			
		}
		
        @Override
        protected void onPostExecute(String response)
        {
        	super.onPostExecute(response);
        	
        	// Runs for every request type, also after a timeout or I/O error, because
        	// doInBackground catches those; a failed create or delete changes nothing here.
        	dialog.dismiss();
        	
        	// After a successful create, the success message appears and textSent switches the
        	// button to the verification label once the list redraws below.
        	if(requestType == CREATE_PROFILE && !failed)
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			builder.setMessage("A verification text is on its way; touch the link to verify your profile.");
    			builder.setCancelable(true);
    			builder.setPositiveButton("OK", 
    	        		new DialogInterface.OnClickListener()
    	        		{
    	        			@Override
    	        			public void onClick(DialogInterface dialog, int id)
    	        			{
    	        				dialog.cancel();
    	        			}
    	        		});
    			
    			AlertDialog alert = builder.create();
    			alert.show();
    			
    			textSent = true;
    		}
    		else if(requestType == DELETE_PROFILE && !failed){
    			profileAdapter.profile = new EndUser();
    			profileAdapter.removePhotos = true;
    			hasProfilePhoto = false;
    			selectedProfilePhoto = null;
    			hasCoverPhoto = false;
    			selectedCoverPhoto = null;
    			
    		}
        	// Redraws every row for every outcome, so the row count and button label follow the
        	// current profile and textSent.
        	profileAdapter.notifyDataSetChanged();
        }
        
		/**
		 * Flattens the profile into the JSON the server expects, including whether each photo is
		 * kept; a JSONException returns an empty string, which is then encrypted as is.
		 */
		private String buildJsonString(EndUser data){

			JSONObject jObject = new JSONObject();
			String jString = "";
			
			try {
				
				jObject.put("app_id", context.getString(R.string.appID));
				jObject.put("first_name", data.getFirstName());
				jObject.put("last_name", data.getLastName());
				jObject.put("phone", data.getPhoneNumber());
				jObject.put("email", data.getEmail());
				jObject.put("street_one", data.getStreetAddress());
				jObject.put("postal_code", data.getPostalCode());
				jObject.put("identifier", data.getDeviceId());
				
				jObject.put("cover_photo", data.isHasCoverPhoto());
				jObject.put("profile_photo", data.isHasProfilePhoto());
				
				jString = jObject.toString();
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}

			return jString;
		}
	}
	
	/**
	 * Loads a profile by device identifier with a GET request; the same task serves the normal
	 * load and the verification check.
	 */
	private class EndUserRetriever extends AsyncTask<String, Void, String>
	{
	    EndUser retrievedEndUser;
	    URL url;
	    boolean isVerification;
	    String identifier;
	    
	    public EndUserRetriever(String identifier, Context context, boolean isVerification)
	    {
	        try {
	        	this.isVerification = isVerification;
	        	String baseUrl = CommonUtilities.getBaseUrl(context);
	        	this.identifier = identifier;
	        	// The app id and key go in the query string, and the identifier goes in the path.
	        	this.url = new URL(baseUrl + "api/user/identifier/" + identifier + "?app_id=" + context.getString(R.string.appID) + "&api_key="+ context.getString(R.string.appKey));
	        	
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
	    }

	    @Override
	    protected String doInBackground(String... args)
	    {
	    	URLConnection urlConnection;
	        String response = null;
	        // Starts as an empty EndUser, so onPostExecute has an object to work with even when
	        // nothing was loaded.
	        retrievedEndUser = new EndUser();
	        
	        try
	        {
	            urlConnection = url.openConnection();
	            // Ten seconds each for connecting and for reading; a timeout reaches timedOut
	            // through the catch below.
	            int timeoutMillis = 10000;
	            urlConnection.setConnectTimeout(timeoutMillis);
	            urlConnection.setReadTimeout(timeoutMillis);
	            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	            
	            try {
	            final String DEFAULT_ENCODING = "UTF-8";
                        
                // The whole body is read line by line into one string before parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                 sb.append(line).append("\n");
                }
                
                response = sb.toString();
                
                
                } catch (IOException e) 
                {
                              e.printStackTrace();
                        } finally {
                            in.close();
                        }
	        }catch(SocketTimeoutException e) {
                timedOut();
            }
	        catch (FileNotFoundException e){
	        	//expected outcome
	        }
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
	        
	        // Parses only when a body was read; otherwise the empty EndUser created above is kept.
	        if(response != null){
	        	EndUser tempUser = new EndUser();
	        	tempUser.populateFromJson(response);
	        	retrievedEndUser = tempUser;
	        }
	        
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String response)
	    {
	        super.onPostExecute(response);
	        
	        // The device identifier is not part of the server response, so it is copied onto the
	        // loaded user here, after a verification too; create, update, delete and verification
	        // later read it from this object.
	        retrievedEndUser.setDeviceId(identifier);
	        // A normal load always replaces the adapter's profile, even with an empty one, which
	        // drops any unsaved edits.
	        if(!isVerification){
	        	
	        	profileAdapter.profile = retrievedEndUser;
	        	profileAdapter.notifyDataSetChanged();
	        	
	        }else{
		        // Verification succeeds only when the server now returns an id; clearing textSent
		        // then brings back the normal update button.
		        if((retrievedEndUser.getEndUserId() != null) && !retrievedEndUser.getEndUserId().equalsIgnoreCase("")){
		        	textSent = false;
		        	profileAdapter.profile = retrievedEndUser;
		        	profileAdapter.notifyDataSetChanged();
		        } else {
		        	askForResend();
		        }
	        }
	        // Dismissed last, after the adapter already holds the loaded profile.
	        dialog.dismiss();
	    }
	}
}
