/*
 * Asks the user to rate the app by picking one choice from a list, and decides from stored values
 * when to ask. checkToShow compares the stored time with a seven-day interval. It then either
 * shows this dialog, shows ReviewMarketDialog if the answer was positive, or shows nothing once
 * the answer is negative. Building a ReviewDialog increments the show count and stores the current
 * time. The OK button stays disabled until an item is picked. Picking position 0 or 1 records a
 * positive answer and opens the store prompt.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priralor.android.essentialpim.R;

import java.util.GregorianCalendar;

public class ReviewDialog extends AlertDialog 
{
	/**
	 * Stored under "epim_pref_key_positive_review"; 0 (unset) means no answer yet.
	 */
	public final static int NEGATIVE_REVIEW = -1;
	public final static int POSITIVE_REVIEW = 1;
	public final static int MAX_COUNT_TO_SHOW_DIALOG = 2;
	/**
	 * 1000 * 3600 * 24 * 7 = 604,800,000 ms, seven days, below the int limit of 2,147,483,647.
	 */
	public final static int INTERVAL_TO_SHOW_REVIEW_DIALOG = 1000 * 3600 * 24 * 7; 
	private Context context;
	private int selectedPosition = -1;

	
	public ReviewDialog(final Context context) 
	{
		super(context);
		SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
		// Counting and stamping happen in the constructor, so every dialog built counts as one
		// showing, whatever the user clicks.
		int showReviewDialogCount = preferences.getInt("epim_pref_key_show_review_dialog_count", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("epim_pref_key_show_review_dialog_count", showReviewDialogCount + 1);
		editor.putLong("epim_pref_key_time_review_notification", new GregorianCalendar().getTimeInMillis());
		editor.apply();
		this.context = context;
		ListView listView = new ListView(context);
		setView(listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<>(context,
				android.R.layout.simple_list_item_single_choice, context.getResources()
				.getStringArray(R.array.review_text_dialog_values)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Selecting any item enables OK, which onStart disabled.
				getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
				selectedPosition = position;
			}
		});
		setTitle(context.getText(R.string.review_text_dialog_title));
		setCancelable(false);
		// OK sits on the negative slot and Cancel on the positive slot; the labels, not the slots,
		// say what each button does.
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.ok), 
				new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        	if(selectedPosition >= 0)
			        	{
			        		SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
			        		SharedPreferences.Editor editor = prefs.edit();
			        		// Positions 0 and 1 count as positive and any later position as
			        		// negative. For example, position 2 stores -1, which stops all further
			        		// prompts from checkToShow.
			        		if(selectedPosition <= 1)
			        		{
			        			editor.putInt("epim_pref_key_positive_review", POSITIVE_REVIEW);
			        		}
			        		else
			        		{
			        			editor.putInt("epim_pref_key_positive_review", NEGATIVE_REVIEW);
			        		}
			        		editor.apply();
			        		if(selectedPosition <= 1)
			        		{
			        			ReviewMarketDialog reviewMarketDialog = new ReviewMarketDialog(context);
			        			reviewMarketDialog.show();
			        		}
			        	}
			        }
			    });
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.cancel),
				new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        	dialog.cancel();
			        }
			    });		
	}
	
	/**
	 * Implement logic:
	 *      1. on the first call only the current time is stored
	 *      2. otherwise, once the interval since the stored time is over:
	 *          2.1 if positive_review value > 0 - open a market dialog
	 *          2.2 if positive_review value == 0 and the review dialog was shown
	 *              at most MAX_COUNT_TO_SHOW_DIALOG times - shows review dialog
	 */
	public static void checkToShow(Context context)
	{
		// The first call only stores the current time, so nothing appears until seven days later.
		SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		long lastTimeShowReviewDialog = preferences.getLong("epim_pref_key_time_review_notification", 0);
		GregorianCalendar cal = new GregorianCalendar();
		
		if(lastTimeShowReviewDialog == 0)
		{
			lastTimeShowReviewDialog = cal.getTimeInMillis();
			editor.putLong("epim_pref_key_time_review_notification", lastTimeShowReviewDialog);
			editor.apply();
		}
		else
		{
			if((lastTimeShowReviewDialog + ReviewDialog.INTERVAL_TO_SHOW_REVIEW_DIALOG) <= cal.getTimeInMillis())
			{
				int positiveReviewValue = preferences.getInt("epim_pref_key_positive_review", 0);
				if(positiveReviewValue == 0)
				{
					int showReviewDialogCount = preferences.getInt("epim_pref_key_show_review_dialog_count", 0);
					// The count is read before the constructor increments it. Counts 0, 1 and 2
					// pass, and the third showing raises it to 3, after which this check fails.
					if(showReviewDialogCount <= ReviewDialog.MAX_COUNT_TO_SHOW_DIALOG)
					{
						ReviewDialog reviewDialog = new ReviewDialog(context);
						reviewDialog.show();
					}
				}
				else if(positiveReviewValue > 0)
				{
					ReviewMarketDialog reviewMarketDialog = new ReviewMarketDialog(context);
					reviewMarketDialog.show();
				}
			}
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Done after super.onStart because the buttons exist only once the dialog is built;
		// disabling OK forces a choice before it can be pressed.
		getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
	}
}
