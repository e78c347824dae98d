/*
 * Renders Notification objects as list rows, each showing its message converted from HTML by
 * AppSupport and its scheduled time reformatted for display. getView inflates
 * notification_item_layout only when no recycled view is passed in, then fills both text fields
 * from the backing list held in items.
 */
package com.renbera.modules.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renbera.general.AppSupport;
import com.renbera.general.Log;
import com.renbera.general.R;
import com.renbera.general.api.Notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationsArrayAdapter extends ArrayAdapter<Notification> {

	private ArrayList<Notification> items;
	private Context con;

	public NotificationsArrayAdapter(Context context, int textViewResourceId, ArrayList<Notification> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.con = context;
	}

	/**
	 * Parses the server time as UTC using the pattern "yyyy-MM-dd HH:mm:ss". It then renders it
	 * with "M/dd/yy, h:mm aa" in the device's default zone.
	 */
	private String formatTime (String time) {

		SimpleDateFormat sdf;
		 
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);  
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance();
		try {
			// If the string does not match the pattern, the error is logged and cal keeps the
			// current time from Calendar.getInstance(), so the row shows now instead of failing.
			cal.setTime(sdf.parse(time));
		} catch (ParseException e) {
			Log.d("FWAA", "Time Parse Error");
			e.printStackTrace();
		}
		

		SimpleDateFormat readFormat;
		readFormat = new SimpleDateFormat("M/dd/yy, h:mm aa",  Locale.US); 
		
		
		return readFormat.format(cal.getTime());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// A recycled row skips inflation; its text fields are overwritten below whenever the
		// notification at this position is non-null.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)this.con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.notification_item_layout, parent, false);
		}
		
		if (items != null) {
			Notification notif = items.get(position);
			if (notif!= null) {
				TextView notificationText = (TextView) v.findViewById(R.id.notification_item_text);
				TextView timeText = (TextView) v.findViewById(R.id.notification_item_time);
				notificationText.setText(AppSupport.parseHTMLToString(notif.getMessage()));
				timeText.setText(formatTime(notif.getScheduled()));
				// The row's tag carries the raw message string, before HTML conversion.
				v.setTag(notif.getMessage());
			}
		}
		return v;
	}
	
}
