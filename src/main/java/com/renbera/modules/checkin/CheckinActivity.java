/*
 * Runs a check-in screen: a single list shows a picture slot, a profile button, attendance counts,
 * an optional campus spinner, event and comment fields and a check-in button. Each time the screen
 * resumes, two background tasks fetch the user's profile and the campus list. Each task's result
 * feeds a shared adapter and decrements a counter, so the loading dialog closes only once both
 * have finished. Field edits are written into one Checkin object when a field loses focus. On
 * check-in, counts and campus are saved to preferences, the last known location is added, and a
 * third task posts everything as a multipart upload with an optional JPEG.
 */
package com.renbera.modules.checkin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.general.api.adapters.CampusSpinnerAdapter;
import com.renbera.general.api.model.Campus;
import com.renbera.general.api.model.Checkin;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.modules.profile.ProfileActivity;
import com.google.android.gms.maps.model.LatLng;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the check-in form and owns the state that the adapter rows, the picture picker and the
 * three background tasks all read and write.
 */
public class CheckinActivity extends A3BannerNotificationActivity {

	/**
	 * Preference keys under which the last adult count, child count and campus id are saved on
	 * check-in; onCreate restores them and setCampusDropdown reads the campus id back.
	 */
	public static final String PREF_KEY_ADULT_COUNT = "adult_count";
	public static final String PREF_KEY_CHILD_COUNT = "child_count";
	public static final String PREF_KEY_CAMPUS_ID = "campus_id";
	
	/**
	 * Device identifier from ActivityMonitor; it is part of the profile lookup URL and is sent
	 * with every check-in.
	 */
	private String identifier;
	
	/**
	 * One dialog field serves both the loading dialog from onResume and the one from
	 * performCheckin; whichever callback finishes last dismisses the one currently stored.
	 */
	private ProgressDialog dialog;
	/**
	 * Shared by all three tasks, which each reset it at the start of their background work, so it
	 * reflects the most recent network attempt rather than a particular request.
	 */
	private boolean timedOut;
	// counts down as the profile and campus requests finish; the loading dialog closes at zero
	private int serverCallsDone = 2;
	
	/**
	 * Request codes that onActivityResult checks, so it only handles results from the picture
	 * picker.
	 */
	private static final int GALLERY_REQUEST = 1887; 
	private static final int CAMERA_REQUEST = 1888; 
	
	/**
	 * Decides whether the picture menu offers "Remove Picture" and whether the upload carries a
	 * file part; onActivityResult sets it before decoding and clears it again on failure.
	 */
	private boolean isPictureSelected = false;
	private Bitmap selectedPicture;
	
	private CheckinAdapter checkinAdapter;

	/**
	 * The full list has 11 rows with the campus spinner, and getCount drops to 10 when there is no
	 * spinner.
	 */
	private static final int ROW_COUNT = 11;

	/**
	 * Row positions as laid out when the campus spinner is shown; without it, getItemViewType and
	 * getView shift the meaning of positions 7 to 9 up by one.
	 */
	private static final int PICTURE_ROW = 0;
	private static final int PROFILE_HEADER = 1;
	private static final int PROFILE_ROW = 2;
	private static final int ATTENDANCE_HEADER = 3;
	private static final int ADULT_COUNT_ROW = 4;
	private static final int CHILD_COUNT_ROW = 5;
	private static final int EVENT_DETAILS_HEADER = 6;
	private static final int CAMPUS_ROW = 7;
	private static final int EVENT_ROW = 8;
	private static final int COMMENTS_ROW = 9;
	private static final int CHECKIN_BUTTON_ROW = 10;
	
	/**
	 * View type ids must stay in the range 0 to VIEW_TYPE_COUNT - 1, because ListView recycles
	 * views per type by index.
	 */
	private static final int VIEW_TYPE_PICTURE = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	private static final int VIEW_TYPE_DATA_ENTRY = 2;
	private static final int VIEW_TYPE_SPINNER = 3;
	private static final int VIEW_TYPE_BUTTON = 4;
	
	private static final int VIEW_TYPE_COUNT = 5;
	
	/**
	 * Builds the empty form: the title comes from the launching intent, and the saved counts and
	 * campus are copied into a fresh Checkin that the adapter edits in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_activity);

		// The launching intent must carry extras; getExtras returns null otherwise and the next
		// call would fail.
		Bundle args = getIntent().getExtras();
		TextView title = (TextView) findViewById(R.id.feature_title);
		title.setText(args.getString(CONFIG_TITLE));

		ActivityMonitor mon = new ActivityMonitor(this);
		identifier = mon.getIdentifier();

		Checkin cData = new Checkin();
		SharedPreferences localPrefs = getPreferences(Context.MODE_PRIVATE);
		cData.setAdultCount(localPrefs.getString(PREF_KEY_ADULT_COUNT, ""));
		cData.setChildCount(localPrefs.getString(PREF_KEY_CHILD_COUNT, ""));
		cData.setCampusId(localPrefs.getString(PREF_KEY_CAMPUS_ID, ""));

		// The item list stays empty; the adapter's getCount and getItemViewType define the rows by
		// position instead.
		checkinAdapter = new CheckinAdapter(this, R.id.checkin_table, new ArrayList<Object>());
		checkinAdapter.checkinData = cData;

		ListView checkinTable = (ListView) findViewById(R.id.checkin_table);
		checkinTable.setItemsCanFocus(true);
		checkinTable.setAdapter(checkinAdapter);
		checkinTable.setDivider(null);
		
		// Hides the soft keyboard on any touch of the list; returning false leaves the touch to
		// the list, so scrolling and clicks still work.
		checkinTable.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});
	}
	
	/**
	 * Re-fetches the profile and campuses on every resume, so coming back from ProfileActivity
	 * refreshes the name and the hasProfile gate. The counter is reset to 2 before either task can
	 * finish.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		serverCallsDone = 2;
		dialog = ProgressDialog.show(CheckinActivity.this, "", "Loading...", true, false);
		
		retrieveProfile();
		retrieveCampuses();
	}
	
	private void retrieveProfile() {
		EndUserPrefillRetriever eupr = new EndUserPrefillRetriever(identifier, this);
		eupr.execute();
	}

	private void retrieveCampuses() {
		CampusRetriever cr = new CampusRetriever(this);
		cr.execute();
	}
	
	/**
	 * Saves the counts and campus for the next visit whether or not the upload succeeds, then adds
	 * location and identifier to the same Checkin and starts the upload behind a loading dialog.
	 */
	private void performCheckin(Checkin data) {
		SharedPreferences localPrefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = localPrefs.edit();
		editor.putString(PREF_KEY_ADULT_COUNT, data.getAdultCount());
		editor.putString(PREF_KEY_CHILD_COUNT, data.getChildCount());
		editor.putString(PREF_KEY_CAMPUS_ID, data.getCampusId());
		
		// With no last known location this is null, and CheckinUpdater then leaves out both
		// coordinate fields.
		LatLng pos = getCurrentLocation();
		if (pos != null) {
			data.setLatitude(String.valueOf(pos.latitude));
			data.setLongitude(String.valueOf(pos.longitude));
		}
		data.setDeviceIdentifier(identifier);
		
		editor.commit();
		
		dialog = ProgressDialog.show(CheckinActivity.this, "", "Loading...", true, false);
		
		// The application context is used only to build the upload URL.
		CheckinUpdater updater = new CheckinUpdater(data, getApplicationContext());
		updater.execute();
	}
	
	/**
	 * Item indexes follow the menu built in the picture row: 0 is gallery, 1 is camera, 2 is
	 * "Remove Picture" when a picture is set and "Cancel" otherwise, and 3 is "Cancel".
	 */
	private void handlePictureOptions(DialogInterface dialog, int item) {
		switch (item) {
		case 0:
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(galleryIntent, GALLERY_REQUEST);
			break;
		case 1:
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraIntent, CAMERA_REQUEST);
			break;
		case 2:
			// When no picture is set, index 2 is the Cancel entry, so this branch only dismisses.
			if (isPictureSelected) {
				removePicture();
			}
			dialog.dismiss();
			break;
		case 3:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Resets the picture state and puts the placeholder back; the view is looked up in the
	 * activity each time, so the picture row must be on screen.
	 */
	private void removePicture() {
		isPictureSelected = false;
		selectedPicture = null;
		ImageView pictureView = (ImageView) findViewById(R.id.checkin_picture);
		pictureView.setImageDrawable(getResources().getDrawable(R.drawable.checkin_profile_placeholder));
	}
	
	/**
	 * Turns a gallery or camera result into an upright picture that is 800 pixels wide, shows it
	 * in the picture row and keeps it for the upload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && (requestCode == GALLERY_REQUEST || requestCode == CAMERA_REQUEST)) {
			// Clears any earlier picture, then marks one as selected before decoding; the catch
			// block undoes this if decoding fails.
			removePicture();
			
			selectedPicture = null;
			isPictureSelected = true;
						
			try {
				Bitmap bitMap = null;
				Uri imageUri = null;
				
				// A gallery pick returns a content Uri. A camera result without a Uri carries a
				// thumbnail in the "data" extra, which is written to a temp cache file so the EXIF
				// read below has a Uri to open.
				if (data.getData() != null) {
					imageUri = data.getData();
					bitMap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
				} else if (data.hasExtra("data")) {	
					Bundle extras = data.getExtras();
					File file = File.createTempFile("temp", ".png", this.getCacheDir());
					FileOutputStream filecon = new FileOutputStream(file);
					imageUri = Uri.fromFile(file);
					bitMap = (Bitmap) extras.get("data");
					bitMap.compress(Bitmap.CompressFormat.JPEG, 90, filecon);
					filecon.close();
				}
				
				// A missing orientation tag reads as 1 (normal), so only an explicit 90, 180 or
				// 270 tag rotates. A tag of 0 (undefined) falls back to the media store.
				ExifInterface exif = new ExifInterface(getContentResolver().openInputStream(imageUri));
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
				Matrix rotation = new Matrix();
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					rotation.postRotate(90);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					rotation.postRotate(180);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					rotation.postRotate(270);
				} else if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
					// no EXIF orientation, fall back to the media store's orientation column
					String[] orientationColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
					// The media store ORIENTATION column holds degrees; for example, 90 rotates
					// the bitmap a quarter turn.
					Cursor cur = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);
					if (cur != null) {
						cur.moveToFirst();
						int orientColumnIndex = cur.getColumnIndex(orientationColumn[1]);
						int rot = cur.getInt(orientColumnIndex);
						rotation.postRotate(rot);
						cur.close();
					}
				}
				// Applies the rotation; an identity matrix leaves the pixels as they are.
				bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), rotation, true);
				
				// Width is fixed at 800 and height keeps the aspect ratio; for example, a 600×450
				// image gives a ratio of 0.75 and ends up 800×600.
				double aspectRatio = (double) bitMap.getHeight() / bitMap.getWidth();
				int newHeight = (int) (800.0 * aspectRatio);
				selectedPicture = Bitmap.createScaledBitmap(bitMap, 800, newHeight, true);
				
				ImageView pictureView = (ImageView) findViewById(R.id.checkin_picture);
				pictureView.setImageBitmap(selectedPicture);
				pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing usable was picked, so the check-in goes without a picture.
				removePicture();
			}
		}
	}
	
	/**
	 * Called after a successful upload. It stops further picture picks and shows a dialog that
	 * cannot be dismissed by tapping outside; only its OK button closes it, and that also finishes
	 * the activity.
	 */
	private void checkinDone() {
		dialog.dismiss();
			
		ImageView pictureView = (ImageView) findViewById(R.id.checkin_picture);
		pictureView.setOnClickListener(null);		
		hideKeyboard();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Your check-in was successful.");
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                finish();
	           }
	       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Needs a focused view for the window token; with nothing focused the keyboard is left alone.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focused = getCurrentFocus();
		if (focused != null) {
			inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}
	
	/**
	 * Uses the last known fix from the best provider, enabled or not, without requesting a fresh
	 * one. When no fix exists, the null location throws on the first getter, the exception is
	 * caught and null is returned.
	 */
	private LatLng getCurrentLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String provider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(provider);

		LatLng myLoc = null;
		try {
			Double lat = location.getLatitude();
			Double lon = location.getLongitude();
			myLoc = new LatLng(lat, lon);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return myLoc;
	}
	
	/**
	 * Configures the campus row from the fetched list. Zero campuses hides it; one campus hides it
	 * but sets that campus for the check-in; two or more show a spinner prefilled with the saved
	 * campus.
	 */
	private void setCampusDropdown(ArrayList<Campus> campuses) {
		switch (campuses.size()) {
		case 0:
			checkinAdapter.selectedCampus = null;
			checkinAdapter.hasCampuses = false;
			break;
		case 1:
			checkinAdapter.selectedCampus = campuses.get(0);
			// The only campus is the one the check-in is sent with.
			checkinAdapter.checkinData.setCampusId(checkinAdapter.selectedCampus.getCampusId());
			checkinAdapter.hasCampuses = false;
			break;
		default:
			// The row count becomes 11 and position 7 turns into a spinner on the next redraw.
			checkinAdapter.hasCampuses = true;
			checkinAdapter.campuses = campuses;
			
			// Uses the campus id saved at the last check-in, which the spinner falls back to when
			// checkinData has none.
			SharedPreferences localPrefs = getPreferences(Context.MODE_PRIVATE);
			String campusId = localPrefs.getString(PREF_KEY_CAMPUS_ID, "");
			checkinAdapter.prefillCampus = campusId;
			
			break;
		}
		
		// Shares this counter with the profile task; whichever of the two finishes second closes
		// the loading dialog.
		serverCallsDone--;
		if (serverCallsDone == 0) {
			dialog.dismiss();
		}
		// Makes the list re-ask getCount and getItemViewType, so the row layout follows the new
		// hasCampuses value.
		checkinAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds each row by position and holds the form state that the activity and the tasks write
	 * into: profile status, campus list and the Checkin being edited.
	 */
	public class CheckinAdapter extends ArrayAdapter<Object> {
		
		/**
		 * Starts as a generic label; the profile task replaces it with first and last name, which
		 * the profile row shows once hasProfile is set.
		 */
		public String profileName;
		
		/**
		 * hasProfile gates the check-in button, and hasCampuses chooses between the 11-row and
		 * 10-row layouts.
		 */
		public boolean hasProfile = false;
		public boolean hasCampuses = false;
		
		/**
		 * Campus id used to preselect the spinner when checkinData has no campus of its own.
		 */
		public String prefillCampus;
		
		public ArrayList<Campus> campuses;
		
		public Campus selectedCampus;
		
		/**
		 * The single Checkin that focus listeners, the spinner, setCampusDropdown and the profile
		 * task fill in, and that performCheckin uploads.
		 */
		public Checkin checkinData;
		
		private LayoutInflater inflater;
		
		public CheckinAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
			super(context, textViewResourceId, items);
			
			profileName = "Add my info";
			
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Without campuses the last position (10) is dropped, and position 9 takes the check-in
		 * button instead.
		 */
		@Override
	    public int getCount() {
	        return hasCampuses ? ROW_COUNT : ROW_COUNT - 1;
	    }

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		/**
		 * Without campuses, position 7 becomes the event entry, position 8 the comments entry and
		 * position 9 the check-in button, so one position constant can mean two different rows.
		 */
		@Override
		public int getItemViewType(int position) {
			
			int viewType = 0;
			
			switch (position) {
			case PICTURE_ROW:
				viewType = VIEW_TYPE_PICTURE;
				break;
			case PROFILE_HEADER:
			case ATTENDANCE_HEADER:
			case EVENT_DETAILS_HEADER:
				viewType = VIEW_TYPE_HEADER;
				break;
			case PROFILE_ROW:
				viewType = VIEW_TYPE_BUTTON;
				break;
			case ADULT_COUNT_ROW:
			case CHILD_COUNT_ROW:
				viewType = VIEW_TYPE_DATA_ENTRY;
				break;
			case CAMPUS_ROW:
				viewType = hasCampuses ? VIEW_TYPE_SPINNER : VIEW_TYPE_DATA_ENTRY;
				break;
			case EVENT_ROW:
				viewType = VIEW_TYPE_DATA_ENTRY;
				break;
			case COMMENTS_ROW:
				viewType = hasCampuses ? VIEW_TYPE_DATA_ENTRY : VIEW_TYPE_BUTTON;
				break;
			case CHECKIN_BUTTON_ROW:
				viewType = VIEW_TYPE_BUTTON;
				break;
			}
			
			return viewType;
		}
		
		
		/**
		 * Reuses recycled views through per-type holders. Each bind sets the row's text and
		 * listeners again, because a recycled view may last have served another position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			int rowType = getItemViewType(position);
			switch (rowType) {
			// The picture row keeps no holder; its click listener is attached again on every bind.
			case VIEW_TYPE_PICTURE: {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.checkin_picture_row, parent, false);
				}
				
				ImageView picture = (ImageView) convertView.findViewById(R.id.checkin_picture);
				picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						
						// The menu has four entries when a picture is set and three otherwise,
						// matching the indexes in handlePictureOptions.
						String[] options = isPictureSelected ? new String[4] : new String[3];
						options[0] = "Select from gallery";
						options[1] = "Take picture";
						if (isPictureSelected) {
							options[2] = "Remove Picture";
							options[3] = "Cancel";
						} else {
							options[2] = "Cancel";
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("Add a picture to your checkin").setItems(options, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						        handlePictureOptions(dialog, item);
						    }
						});
						builder.create();
						builder.show();
					}
				});
				
				break;
			}
			// Button rows are the profile row and the check-in button, which sits at COMMENTS_ROW
			// when there are no campuses.
			case VIEW_TYPE_BUTTON: {
				ButtonViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.edit_table_button_row, parent, false);
					
					holder = new ButtonViewHolder();
					holder.actionButton = (Button) convertView.findViewById(R.id.edit_table_button);
					
					convertView.setTag(holder);
		        } else {
		        	holder = (ButtonViewHolder) convertView.getTag();
		        }
				
				// COMMENTS_ROW only reaches this switch when there is no campus row, because only
				// then is position 9 a button.
				switch (position) {
				case CHECKIN_BUTTON_ROW:
				case COMMENTS_ROW:
					holder.actionButton.setText(R.string.checkin_update_button);
					holder.actionButton.setTextColor(Color.parseColor("#007FFF"));
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A field that still has the focus hands its text to checkinData as
							// it loses it.
							View focused = v.getRootView().findFocus();
							if (focused != null) {
								focused.clearFocus();
							}
							// Without a profile, the OK button opens ProfileActivity, and the next
							// onResume fetches the profile again.
							if (hasProfile) {
								performCheckin(checkinData);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage("Complete your profile to check-in.");
								builder.setCancelable(true);
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int id) {
					                	   	dialog.cancel();
					                	    Intent intent = new Intent(context, ProfileActivity.class);
											startActivity(intent);
					                   }
					               });
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					});
					break;
				// Sets the profile row to 40dp, converted to pixels for the screen; for example, a
				// density of 2.0 gives 80 pixels.
				case PROFILE_ROW:
					RelativeLayout view = (RelativeLayout) convertView;
					ViewGroup.LayoutParams params = view.getLayoutParams();

					params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
					view.setLayoutParams(params);
					
					if (hasProfile) {
						holder.actionButton.setText(profileName);
					} else {
						holder.actionButton.setText(R.string.checkin_profile_button);
					}
					holder.actionButton.setTextColor(Color.BLACK);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, ProfileActivity.class);
							startActivity(intent);
						}
					});
					break;
				}
				
				break;
			}
			// Text rows write their value into checkinData only when they lose focus, which is why
			// the check-in button clears focus before sending.
			case VIEW_TYPE_DATA_ENTRY: {
				InputViewHolder holder;
		        if (convertView == null) {
		        	convertView = inflater.inflate(R.layout.edit_table_input_row, parent, false);
		        	
		        	holder = new InputViewHolder();
		        	holder.label = (TextView) convertView.findViewById(R.id.edit_table_input_label);
		        	holder.input = (EditText) convertView.findViewById(R.id.edit_table_input_field);
		        	
		        	convertView.setTag(holder);
		        } else {
		        	holder = (InputViewHolder) convertView.getTag();
		        }
		        
		        View divider = convertView.findViewById(R.id.edit_table_input_divider);
		        
		        // A recycled row may have served another field; its text, length limit and
		        // keyboard go before this field sets its own.
		        holder.input.setText("");
		        // An empty filter array removes any length limit left by a count row.
		        holder.input.setFilters(new InputFilter[0]);
		        holder.input.setInputType(InputType.TYPE_CLASS_TEXT);
		        
		        switch (position) {
		        // The count fields accept at most two digits, so 0 to 99, and use a number
		        // keyboard.
		        case ADULT_COUNT_ROW:
		        	holder.label.setText(R.string.checkin_adult_count_label);
		        	divider.setVisibility(View.VISIBLE);
		        	
		        	// A null or empty saved value leaves the field blank.
		        	if (checkinData != null && checkinData.getAdultCount() != null) {
		        		if (!checkinData.getAdultCount().equalsIgnoreCase("")) {
			        		holder.input.setText(checkinData.getAdultCount());
			        	}
		        	}
		        	
		        	holder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        		public void onFocusChange(View view, boolean hasFocus) {
		        			if (!hasFocus) {
		        				EditText thisInput = (EditText) view;
		        				checkinData.setAdultCount(thisInput.getText().toString());
		        			}
		        		}
		        	});
		        	
					holder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
					holder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
					holder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					
					break;
		        case CHILD_COUNT_ROW:
		        	holder.label.setText(R.string.checkin_child_count_label);
		        	divider.setVisibility(View.GONE);
		        	
		        	if (checkinData != null && checkinData.getChildCount() != null) {
		        		if (!checkinData.getChildCount().equalsIgnoreCase("")) {
			        		holder.input.setText(checkinData.getChildCount());
			        	}
		        	}
		        	
		        	holder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        		public void onFocusChange(View view, boolean hasFocus) {
		        			if (!hasFocus) {
		        				EditText thisInput = (EditText) view;
		        				checkinData.setChildCount(thisInput.getText().toString());
		        			}
		        		}
		        	});
		        	
		        	holder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
		        	holder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
		        	holder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		        	
		        	break;
		        // Reached only without campuses, when position 7 is the event name field; it
		        // writes the same eventName as EVENT_ROW does with campuses.
		        case CAMPUS_ROW:
		        	holder.label.setText(R.string.checkin_event_label);
		        	divider.setVisibility(View.VISIBLE);
		        	
		        	if (checkinData != null && checkinData.getEventName() != null) {
		        		if (!checkinData.getEventName().equalsIgnoreCase("")) {
		        			holder.input.setText(checkinData.getEventName());
			        	}
		        	}
		        	
		        	holder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        		public void onFocusChange(View view, boolean hasFocus) {
		        			if (!hasFocus) {
		        				EditText thisInput = (EditText) view;
		        				checkinData.setEventName(thisInput.getText().toString());
		        			}
		        		}
		        	});
		        	
		        	break;
		        // With campuses this is the event name field. Without them, position 8 is the
		        // comments field, and both branches break before COMMENTS_ROW.
		        case EVENT_ROW:
		        	if (hasCampuses) {
			        	holder.label.setText(R.string.checkin_event_label);
			        	divider.setVisibility(View.VISIBLE);
			        	
			        	if (checkinData != null && checkinData.getEventName() != null) {
			        		if (!checkinData.getEventName().equalsIgnoreCase("")) {
			        			holder.input.setText(checkinData.getEventName());
				        	}
			        	}
			        	
			        	holder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			        		public void onFocusChange(View view, boolean hasFocus) {
			        			if (!hasFocus) {
			        				EditText thisInput = (EditText) view;
			        				checkinData.setEventName(thisInput.getText().toString());
			        			}
			        		}
			        	});
			        	
			        	break;
		        	}
		        	else
		        	{
		        		holder.label.setText(R.string.checkin_comments_label);
			        	divider.setVisibility(View.GONE);
		        	
			        	if (checkinData != null && checkinData.getComments() != null) {
			        		if (!checkinData.getComments().equalsIgnoreCase("")) {
			        			holder.input.setText(checkinData.getComments());
			        		}
			        	}
			        	
			        	holder.input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			        	holder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			        		public void onFocusChange(View view, boolean hasFocus) {
			        			if (!hasFocus) {
			        				EditText thisInput = (EditText) view;
			        				checkinData.setComments(thisInput.getText().toString());
			        			}
			        		}
			        	});
			        	
			        	break;
		        	}
		        // Reached only with campuses, when position 9 is still the comments field.
		        case COMMENTS_ROW:
		        	holder.label.setText(R.string.checkin_comments_label);
		        	divider.setVisibility(View.GONE);
		        	
		        	if (checkinData != null && checkinData.getComments() != null) {
		        		if (!checkinData.getComments().equalsIgnoreCase("")) {
		        			holder.input.setText(checkinData.getComments());
		        		}
		        	}
		        	
		        	holder.input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		        	holder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        		public void onFocusChange(View view, boolean hasFocus) {
		        			if (!hasFocus) {
		        				EditText thisInput = (EditText) view;
		        				checkinData.setComments(thisInput.getText().toString());
		        			}
		        		}
		        	});
		        	
		        	break;
		        }
		        
		        break;
			}
			// Header titles depend only on position; all three header positions stay the same in
			// both layouts.
			case VIEW_TYPE_HEADER: {
				HeaderViewHolder holder;
		        if (convertView == null) {
		        	convertView = inflater.inflate(R.layout.edit_table_header, parent, false);
		        	
		        	holder = new HeaderViewHolder();
		        	holder.title = (TextView) convertView.findViewById(R.id.edit_header_title);
		        	
		        	convertView.setTag(holder);
		        } else {
		        	holder = (HeaderViewHolder) convertView.getTag();
		        }
				
				switch (position) {
				case PROFILE_HEADER:
					holder.title.setText(R.string.checkin_profile_header);
					break;
				case ATTENDANCE_HEADER:
					holder.title.setText(R.string.checkin_attendance_header);
					break;
				case EVENT_DETAILS_HEADER:
					holder.title.setText(R.string.checkin_detail_header);
					break;
				}
				
				break;
			}
			// Builds a new CampusSpinnerAdapter on every bind and preselects the campus. For
			// example, if checkinData has no campus id and prefillCampus is "12", the campus with
			// id "12" is selected.
			case VIEW_TYPE_SPINNER:{
				SpinnerViewHolder holder;
		        if (convertView == null) {
		        	convertView = inflater.inflate(R.layout.edit_table_input_spinner_row, parent, false);
		        	
		        	holder = new SpinnerViewHolder();
		        	holder.label = (TextView) convertView.findViewById(R.id.edit_table_spinner_label);
		        	holder.input = (Spinner) convertView.findViewById(R.id.edit_table_input_spinner);
		        	
		        	convertView.setTag(holder);
		        } else {
		        	holder = (SpinnerViewHolder) convertView.getTag();
		        }
				
				holder.label.setText(R.string.checkin_campus_label);
				CampusSpinnerAdapter spinnerAdapter = new CampusSpinnerAdapter(context, campuses);
				holder.input.setAdapter(spinnerAdapter);
				
				String currentCampusId = "";
				// Without a campus in checkinData, prefillCampus is used; it must not be null,
				// because equalsIgnoreCase is called on it next.
				if (checkinData != null && checkinData.getCampusId() != null) {
	        		if (!checkinData.getCampusId().equalsIgnoreCase("")) {
	        			currentCampusId = checkinData.getCampusId();
		        	}
	        		else
	        		{
	        			currentCampusId = prefillCampus;
	        		}
	        	}
				else
				{
					currentCampusId = prefillCampus;
				}
				
				
				// If no campus id matches, the spinner keeps whatever selection it already had.
				if (!currentCampusId.equalsIgnoreCase("")) {
					for (Campus currentCampus : campuses) {
						if (currentCampus.getCampusId().equalsIgnoreCase(currentCampusId)) {
							holder.input.setSelection(campuses.indexOf(currentCampus));
							break;
						}
					}
				}
				
				holder.input.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						hideKeyboard();
						return false;
					}
				});
				
				// Each selection writes the chosen campus id into checkinData right away, and
				// enlarges the text of the item shown in the closed spinner to 20.
				holder.input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						((TextView) parent.getChildAt(0)).setTextSize(20);
						Campus selectedCampus = campuses.get(pos);
						checkinData.setCampusId(selectedCampus.getCampusId());
					}
					
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				
				break;
			}
	        // Unreachable for the five known types; an empty view keeps getView from returning
	        // null.
	        default: {
				convertView = new View(context);
				break;
	        }
			}
			
			return convertView;
		}
	}
	
	/**
	 * POSTs the check-in to base URL + "api/checkin/" + appID. The result is always null;
	 * onPostExecute calls checkinDone unless the upload failed.
	 */
	private class CheckinUpdater extends AsyncTask<String, Void, String> {
		
		/**
		 * The upload URL is the base URL plus "api/checkin/" and the app id, built once in the
		 * constructor.
		 */
		String url;
		/**
		 * The Checkin prepared by performCheckin, with location and identifier already set.
		 */
		Checkin data;
		
		public CheckinUpdater(Checkin checkinData, Context context) {
			this.data = checkinData;
			
			String baseUrl = CommonUtilities.getBaseUrl(context);
			this.url = baseUrl + "api/checkin/" + context.getString(R.string.appID);
		}
		
		/**
		 * Sends every form field as a text part. Coordinates go only when both are set, and the
		 * picture goes as a quality-90 JPEG part named "file" with two size fields. The method
		 * always returns null.
		 */
		@Override
		protected String doInBackground(String... params) {
			// timedOut is an activity field shared by all three tasks; here it is set by any network
			// error.
			timedOut = false;
			
			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost post = new HttpPost(this.url);
				
				MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
				mpEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				mpEntity.addTextBody("first_name", data.getFirstName());
				mpEntity.addTextBody("last_name", data.getLastName());
				mpEntity.addTextBody("phone", data.getPhoneNumber());
				mpEntity.addTextBody("email", data.getEmailAddress());
				mpEntity.addTextBody("count_adult", data.getAdultCount());
				mpEntity.addTextBody("count_child", data.getChildCount());
				mpEntity.addTextBody("event_name", data.getEventName());
				mpEntity.addTextBody("comments", data.getComments());
				mpEntity.addTextBody("campus_id", data.getCampusId());
				
				// Both coordinates must be non-null; getCurrentLocation sets either both or
				// neither.
				if (data.getLatitude() != null && data.getLongitude() != null) {
					mpEntity.addTextBody("user_latitude", data.getLatitude());
					mpEntity.addTextBody("user_longitude", data.getLongitude());
				}
				
				mpEntity.addTextBody("identifier", data.getDeviceIdentifier());
				
				// Reads the activity's picture state at upload time, so it uses whatever picture
				// is selected when this runs.
				if (isPictureSelected) {
					mpEntity.addTextBody("variations[0][height]", "100");
					mpEntity.addTextBody("variations[0][width]", "100");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();  
					selectedPicture.compress(Bitmap.CompressFormat.JPEG, 90, bos);     
					byte[] picData = bos.toByteArray();
					mpEntity.addPart("file", new ByteArrayBody(picData, "image/jpeg", "temp.jpg"));
				}
				
				post.setEntity(mpEntity.build());
				
				// Only an IOException counts as failure; the response status is not inspected, and
				// the body is consumed and dropped.
				HttpResponse response = client.execute(post);
				HttpEntity resEntity = response.getEntity();
				resEntity.consumeContent();
				
			} catch (SocketTimeoutException e) {
				timedOut = true;
			} catch (IOException e) {
				e.printStackTrace();
				timedOut = true;
			} finally {
				// Shuts down the client's connections on success and failure alike.
				client.getConnectionManager().shutdown();
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread; on failure it closes the loading dialog and shows an error,
		 * otherwise checkinDone closes it.
		 */
		@Override
		protected void onPostExecute(String sResponse) {
			super.onPostExecute(sResponse);
			if (timedOut) {
				dialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("We're having trouble connecting. Please try again later.");
				builder.setCancelable(true);
				builder.create().show();
			} else {
				checkinDone();
			}
		}
	}

	/**
	 * Fetches the app's campuses and hands them to setCampusDropdown, which counts as one of the
	 * two loading calls.
	 */
	private class CampusRetriever extends AsyncTask<String, Void, String> {
		
		URL url;
		
		ArrayList<Campus> retrievedCampuses = new ArrayList<Campus>();
		
		/**
		 * A malformed URL is only logged and leaves url null.
		 */
		public CampusRetriever(Context context) {
			try {
				String baseUrl = CommonUtilities.getBaseUrl(context);
				this.url = new URL(baseUrl + "api/setup/campuses/" + context.getString(R.string.appID));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Reads the whole response with 10000 ms connect and read timeouts, appending each line
		 * with a newline. It then parses result.items, taking each entry's id and title as a
		 * Campus.
		 */
		@Override
		protected String doInBackground(String... params) {
			timedOut = false;
			
			String responseBody = null;
			int timeoutSeconds = 10;
			int timeout = timeoutSeconds * 1000;
			try {
				URLConnection con = url.openConnection();
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				InputStream in = new BufferedInputStream(con.getInputStream());
				try {
					String DEFAULT_ENCODING = "UTF-8";
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
					responseBody = sb.toString();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					in.close();
				}
			} catch (SocketTimeoutException e) {
				timedOut = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// With no body, the list stays empty and setCampusDropdown hides the campus row.
			if (responseBody != null) {
				try {
					JSONObject response_object = new JSONObject(responseBody);
					JSONObject result = response_object.getJSONObject("result");
					
					if (result != null) {
						JSONArray items = result.getJSONArray("items");
						// If a later item fails to parse, the campuses already added are kept and
						// the rest are skipped.
						for (int count = 0; count < items.length(); count++) {
							JSONObject item = items.getJSONObject(count);

							Campus campus = new Campus();
						
							campus.setCampusId(item.getString("id"));
							campus.setCampusName(item.getString("title"));
							
							retrievedCampuses.add(campus);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			return null;
		}
		
		/**
		 * Always reports, even an empty or partial list, so the shared counter is always
		 * decremented.
		 */
		@Override
		protected void onPostExecute(String sResponse) {
			super.onPostExecute(sResponse);
			setCampusDropdown(retrievedCampuses);
		}
	}
	
	/**
	 * Fetches the profile stored for this device identifier and copies name, phone and email into
	 * the adapter's Checkin, so the upload carries them.
	 */
	private class EndUserPrefillRetriever extends AsyncTask<String, Void, String> {
		
		URL url;
		
		public EndUserPrefillRetriever(String deviceIdentifier, Context context) {
			try {
				String baseUrl = CommonUtilities.getBaseUrl(context);
				// The app id and API key from resources are sent as query parameters.
				this.url = new URL(baseUrl + "api/user/identifier/" + deviceIdentifier + "?app_id=" + context.getString(R.string.appID) + "&api_key=" + context.getString(R.string.appKey));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Uses the same 10000 ms timeouts and line reading as the campus task.
		 */
		@Override
		protected String doInBackground(String... params) {
			timedOut = false;
			
			String responseBody = null;
			int timeoutSeconds = 10;
			int timeout = timeoutSeconds * 1000;
			try {
				URLConnection con = url.openConnection();
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				InputStream in = new BufferedInputStream(con.getInputStream());
				try {
					String DEFAULT_ENCODING = "UTF-8";
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
					responseBody = sb.toString();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					in.close();
				}
			} catch (SocketTimeoutException e) {
				timedOut = true;
			} catch (FileNotFoundException e) {
				// no profile to prefill
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Any response body marks the profile as present, which unlocks the check-in button.
			if (responseBody != null) {
				try {
					checkinAdapter.hasProfile = true;
					
					Checkin prefillCheckin = checkinAdapter.checkinData;
					
					JSONObject response_object = new JSONObject(responseBody);
					
					// The display name is first name, a space, then last name; for example, "Ana"
					// and "Ruiz" give "Ana Ruiz".
					String name = "";
					prefillCheckin.setFirstName(response_object.getString("first_name"));
					name += prefillCheckin.getFirstName() + " ";
					prefillCheckin.setLastName(response_object.getString("last_name"));
					name += prefillCheckin.getLastName();
					checkinAdapter.profileName = name;
					
					// org.json's getString returns the text "null" for a JSON null, so those
					// values are stored as empty strings.
					if (response_object.getString("phone").equalsIgnoreCase("null")) {
						prefillCheckin.setPhoneNumber("");
					} else {
						prefillCheckin.setPhoneNumber(response_object.getString("phone"));
					}
					
					if (response_object.getString("email").equalsIgnoreCase("null")) {
						prefillCheckin.setEmailAddress("");
					} else {
						prefillCheckin.setEmailAddress(response_object.getString("email"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			return null;
		}
		
		/**
		 * Decrements the counter shared with setCampusDropdown and redraws, so the profile row
		 * shows the fetched name.
		 */
		@Override
		protected void onPostExecute(String sResponse) {
			super.onPostExecute(sResponse);
			
			serverCallsDone--;
			if (serverCallsDone == 0) {
				dialog.dismiss();
			}
			checkinAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Row holders cache each row's child views in the row's tag, so a recycled row skips
	 * findViewById.
	 */
	static class SpinnerViewHolder {
		Spinner input;
		TextView label;
    }
	
	static class InputViewHolder {
		EditText input;
		TextView label;
    }
	
	static class ButtonViewHolder {
		Button actionButton;
    }
	
	static class HeaderViewHolder {
		TextView title;
    }
}
