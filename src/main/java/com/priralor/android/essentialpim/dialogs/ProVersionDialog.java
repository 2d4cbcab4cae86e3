/*
 * Shows a non-cancelable reminder to upgrade with Cancel, Remind later and Upgrade buttons, and
 * decides when to show it from two values in the "epim_preference" store. checkToShow reads those
 * values and builds and shows the dialog. onStart fills in the price and sets the shown flag. Only
 * the Remind later listener clears that flag and stores the current time, which restarts the
 * waiting interval. After Cancel or Upgrade the flag stays set, so checkToShow no longer shows the
 * dialog.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.managers.ProManager;

import java.util.GregorianCalendar;

public class ProVersionDialog extends AlertDialog 
{
	/**
	 * 1000 * 3600 * 24 * 4 = 345,600,000 ms, four days, which still fits in an int.
	 */
	public final static int INTERVAL_TO_SHOW_PRO_DIALOG = 1000 * 3600 * 24 * 4; 
	static final String tag = "ProVersionDialog";
	private Context context;
	private ProManager proManager;

	public ProVersionDialog(Context context) 
	{
		super(context);
		this.context = context;
		setTitle(context.getText(R.string.remind_upgrade_title));
		// The message is set here without the price so the dialog lays out its message view;
		// onStart finds that view and replaces its text with the formatted version.
		setMessage(context.getString(R.string.remind_upgrade_message));
		setCancelable(false);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel),
				new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        	dialog.cancel();
			        }
			    });
		
		setButton(AlertDialog.BUTTON_NEUTRAL, context.getText(R.string.remind_later),
				remindLaterListener);
		
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.upgrade),
				new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog, int which) 
			        {
		        		// The listener captures the constructor's context parameter, so the
		        		// upgrade screen is started from the context the dialog was built with.
		        		context.startActivity(new Intent(context, UpgradeActivity.class));
			        }
			    });		
		// The application context is passed rather than the dialog's context.
		proManager = ProManager.getInstanse(context.getApplicationContext());
	}
	
	/**
	 * Shows the Pro dialog if it is not marked as shown and the reminder interval since the last reminder is over.
	 * @return true if the dialog was shown
	 */
	public static boolean checkToShow(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
		boolean ownerPro = preferences.getBoolean("epim_pref_key_show_pro_dialog", false);
		long timeLastShow = preferences.getLong("epim_pref_key_time_pro_notification", 0);
		GregorianCalendar cal = new GregorianCalendar();
		// Shown only while the flag is false and more than four days have passed since the stored
		// time. On a first run both defaults apply (false and 0), so 0 + 345,600,000 is below any
		// current time and the dialog appears at once.
		if (!ownerPro && (timeLastShow + ProVersionDialog.INTERVAL_TO_SHOW_PRO_DIALOG) < cal.getTimeInMillis())
		{
			ProVersionDialog proVersionDialog = new ProVersionDialog(context);
			proVersionDialog.show();
			return true;
		}
		return false;
	}

	@Override
	protected void onStart()
	{
		TextView textView = (TextView)findViewById(android.R.id.message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// The price from ProManager fills the format specifier in the message string, and the
		// result is parsed as HTML; the link movement method set above makes links in that text
		// tappable.
		String message = String.format(context.getString(R.string.remind_upgrade_message), proManager.getPrice());
		textView.setText(Html.fromHtml(message));
		super.onStart();
		SharedPreferences preferences = getContext().getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The flag is set as soon as the dialog starts, so every button leaves it true unless
		// Remind later clears it; commit writes synchronously.
		editor.putBoolean("epim_pref_key_show_pro_dialog", true);
		editor.commit();
	}

	DialogInterface.OnClickListener remindLaterListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// Clearing the flag and storing now means checkToShow shows the dialog again once four
			// days have passed from this click.
			SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("epim_pref_key_show_pro_dialog", false);
			editor.putLong("epim_pref_key_time_pro_notification", new GregorianCalendar().getTimeInMillis());
			editor.commit();
		}
	};
}
