/*
 * Asks the user to rate the app on the store, with three buttons that each update the review state
 * ReviewDialog.checkToShow reads. Opening the store or choosing Never stores NEGATIVE_REVIEW, so
 * the prompt does not come back. Remind later stores the current time, so the prompt returns after
 * the seven-day interval.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.priralor.android.essentialpim.R;

import java.util.GregorianCalendar;

public class ReviewMarketDialog extends AlertDialog 
{
	private Context context;
	
	public ReviewMarketDialog(Context context) 
	{
		// The cancelable flag given here is overridden by setCancelable(false) below, so the user
		// must press a button.
		super(context, true, null);
		
		this.context = context;
		setCancelable(false);
		setMessage(context.getString(R.string.review_market_text));
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.ok), marketListener); 
		setButton(AlertDialog.BUTTON_NEUTRAL, context.getText(R.string.remind_later), laterListener); 
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.review_market_cancel), neverListener); 
	}

	DialogInterface.OnClickListener marketListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int which) 
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.priralor.android.essentialpim"));
			// If no activity can open the market URI, the exception is shown as a toast and no
			// value is stored, so the stored time and answer stay as they were.
			try
			{
				context.startActivity(intent);
				SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// Stored only after startActivity returns, so the prompt ends only when the store
				// page actually opened.
				editor.putInt("epim_pref_key_positive_review", ReviewDialog.NEGATIVE_REVIEW);
				editor.apply();
			} 
			catch (Exception e) 
			{
				Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	DialogInterface.OnClickListener laterListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int which) 
		{
			SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Only the time is reset; the positive answer stays, so checkToShow shows this prompt
			// again seven days after this click.
			editor.putLong("epim_pref_key_time_review_notification", new GregorianCalendar().getTimeInMillis());
			editor.apply();
		}
	};
	
	DialogInterface.OnClickListener neverListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int which) 
		{
			SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("epim_pref_key_positive_review", ReviewDialog.NEGATIVE_REVIEW);
			editor.apply();
		}
	};
	
}
