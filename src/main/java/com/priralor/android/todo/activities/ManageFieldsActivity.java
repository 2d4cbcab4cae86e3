/*
 * Lets the user reorder and show or hide the detail fields of one module (calendar, tasks,
 * contacts or passwords), and saves each field's position and visibility in that module's
 * SharedPreferences. onCreate reads the module from the launching intent and builds the field list
 * from the stored values, defaulting to list order and visible. It hands that list to
 * ManageFieldsAdapter inside a RecyclerView. While the activity is resumed, a listener on the
 * adapter writes every up, down or visibility change back under keys built from getPrefix and
 * getFieldKey. The static rebuild methods read settings stored under icon-resource-id keys, sort
 * them and rewrite them as consecutive positions under the named keys.
 */
package com.priralor.android.todo.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.adapters.ManageFieldsAdapter;
import com.priralor.android.essentialpim.adapters.models.Field;
import com.priralor.android.essentialpim.managers.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each field carries a per-module id counting up from 1. getFieldKey must map an id to the same
 * key that onCreate reads for that id; otherwise a saved change lands under a different preference
 * from the one read back on the next launch.
 */
public class ManageFieldsActivity extends EpimActivity {
	public final static String TAG = "ManageFieldsActivity";

	// field keys used in visibility and position preferences
	public final static String ADDITIONAL_FIELDS = "additional_fields";
	public final static String ASSIGNEE = "assignee";
	public final static String ATTACHMENTS = "attachments";
	public final static String DATES = "dates";
	public final static String LOCATION = "location";
	public final static String NOTES = "notes";
	public final static String PRIORITY = "priority";
	public final static String RECURRENCE = "recurrence";
	public final static String REMINDER = "reminder";
	public final static String CATEGORY = "category";
	public final static String EXCLUSIVE = "exclusive";
	public final static String PARENT = "parent";
	public final static String LIST = "list";
	public final static String SHOW_IN_CALENDAR = "show_in_calendar";
	public final static String TAGS = "tags";
	public final static String INTERNET = "internet";
	public final static String PHONE_NUMBER = "phone_number";
	public final static String GROUPS = "groups";
	public final static String URL = "url";
	public final static String USERNAME = "username";
	/**
	 * PASSWORD_LABEL is the key string for the password field and is kept apart from the int
	 * module constant PASSWORD below.
	 */
	public final static String PASSWORD_LABEL = "password";

	// intent extra holding the module
	public final static String MODULE = "module";

	// module constants
	public final static int CALENDAR = 0;
	public final static int TODO = 1;
	public final static int NOTE = 2;
	public final static int CONTACT = 3;
	public final static int PASSWORD = 4;

	/**
	 * A full key is a prefix, then FIELD_POSITION or FIELD_VISIBILITY, then a field key. For
	 * example, PREFIX_TODO with PRIORITY gives "td_pref_field_position_priority" for the position
	 * and "td_pref_field_visibility_priority" for the visibility flag.
	 */
	public final static String PREFIX_CALENDAR = "cl";
	public final static String PREFIX_TODO = "td";
	public final static String PREFIX_CONTACT = "cn";
	public final static String PREFIX_PASSWORD = "rp";

	public final static String FIELD_POSITION = "_pref_field_position_";
	public final static String FIELD_VISIBILITY = "_pref_field_visibility_";

	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;

	/**
	 * Filled once in onCreate for the chosen module and given to the adapter. The listener takes
	 * positions and visibility from the Field objects the adapter passes to it, not from this
	 * list.
	 */
	private List<Field> fields;

	private ManageFieldsAdapter adapter;

	/**
	 * The chosen module's preference store, opened in onCreate. The listener installed in onResume
	 * writes into it, so onCreate has to set it before any callback runs.
	 */
	private SharedPreferences preferences;
	/**
	 * Read from the MODULE extra. Bundle.getInt returns 0, which is CALENDAR, when the extra is
	 * absent.
	 */
	private int module;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated layout
		// and the toolbar are built with it.
		setTheme(ThemeManager.getNoActionBarThemeRes());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_fields);

		toolbar = findViewById(R.id.toolbar_manage_fields);
		setSupportActionBar(toolbar);
		// Shows the up arrow; onOptionsItemSelected turns its android.R.id.home click into a back
		// press.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		module = extras.getInt(MODULE);

		fields = new ArrayList<>();

		// Each case sets the title, opens the module's store and adds its fields with ids 1..n. A
		// field's default position is its index in this list and its default visibility is true,
		// so a store with no saved keys shows every field in the order written here.
		switch (module) {
			case CALENDAR:
				setTitle(R.string.module_calendar);

				preferences = getSharedPreferences("calendar_preference", MODE_PRIVATE);

				// Calendar ids 1 to 10 must agree with the CALENDAR table in getFieldKey; for
				// example, id 5 is REMINDER in both places.
				fields.add(new Field(1L, R.drawable.ic_repeat,
						R.string.icalendar_field_exclusive, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + EXCLUSIVE, 0), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + EXCLUSIVE, true)));
				fields.add(new Field(2L, R.drawable.ic_priority,
						R.string.icalendar_field_priority, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + PRIORITY, 1), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + PRIORITY, true)));
				fields.add(new Field(3L, R.drawable.ic_category,
						R.string.icalendar_field_category, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + CATEGORY, 2), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + CATEGORY, true)));
				fields.add(new Field(4L, R.drawable.ic_location,
						R.string.icalendar_field_location, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + LOCATION, 3), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + LOCATION, true)));
				fields.add(new Field(5L, R.drawable.ic_alarms,
						R.string.icalendar_field_reminder, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + REMINDER, 4), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + REMINDER, true)));
				fields.add(new Field(6L, R.drawable.ic_recurrence,
						R.string.icalendar_field_recurrence, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + RECURRENCE, 5), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + RECURRENCE, true)));
				fields.add(new Field(7L, R.drawable.ic_notes,
						R.string.icalendar_field_notes, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + NOTES, 6), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + NOTES, true)));
				fields.add(new Field(8L, R.drawable.ic_email,
						R.string.icalendar_field_assignee, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + ASSIGNEE, 7), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + ASSIGNEE, true)));
				fields.add(new Field(9L, R.drawable.ic_tag,
						R.string.icalendar_field_tags, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + TAGS, 8), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + TAGS, true)));
				fields.add(new Field(10L, R.drawable.ic_attach_file,
						R.string.icalendar_field_attachments, preferences.getInt(PREFIX_CALENDAR + FIELD_POSITION + ATTACHMENTS, 9), preferences.getBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + ATTACHMENTS, true)));
				break;
			case TODO:
				setTitle(R.string.tasks_tasks);

				preferences = getSharedPreferences("todo_preference", MODE_PRIVATE);

				// Tasks put DATES first with id 1. Every other task field therefore has an id one
				// higher than in getTaskFieldKey, where id 1 is SHOW_IN_CALENDAR.
				fields.add(new Field(1L, R.drawable.ic_calendar_view,
						R.string.icalendar_field_dates, preferences.getInt(PREFIX_TODO + FIELD_POSITION + DATES, 0), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + DATES, true)));
				fields.add(new Field(2L, R.drawable.ic_event,
						R.string.tasks_show_in_calendar, preferences.getInt(PREFIX_TODO + FIELD_POSITION + SHOW_IN_CALENDAR, 1), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + SHOW_IN_CALENDAR, true)));
				fields.add(new Field(3L, R.drawable.ic_priority,
						R.string.icalendar_field_priority, preferences.getInt(PREFIX_TODO + FIELD_POSITION + PRIORITY, 2), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + PRIORITY, true)));
				fields.add(new Field(4L, R.drawable.ic_category,
						R.string.icalendar_field_category, preferences.getInt(PREFIX_TODO + FIELD_POSITION + CATEGORY, 3), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + CATEGORY, true)));
				fields.add(new Field(5L, R.drawable.ic_location,
						R.string.icalendar_field_location, preferences.getInt(PREFIX_TODO + FIELD_POSITION + LOCATION, 4), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + LOCATION, true)));
				fields.add(new Field(6L, R.drawable.ic_alarms,
						R.string.icalendar_field_reminder, preferences.getInt(PREFIX_TODO + FIELD_POSITION + REMINDER, 5), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + REMINDER, true)));
				fields.add(new Field(7L, R.drawable.ic_recurrence,
						R.string.icalendar_field_recurrence, preferences.getInt(PREFIX_TODO + FIELD_POSITION + RECURRENCE, 6), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + RECURRENCE, true)));
				fields.add(new Field(8L, R.drawable.ic_layers,
						R.string.additional_fields, preferences.getInt(PREFIX_TODO + FIELD_POSITION + ADDITIONAL_FIELDS, 7), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + ADDITIONAL_FIELDS, true)));
				fields.add(new Field(9L, R.drawable.ic_notes,
						R.string.icalendar_field_notes, preferences.getInt(PREFIX_TODO + FIELD_POSITION + NOTES, 8), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + NOTES, true)));
				fields.add(new Field(10L, R.drawable.ic_email,
						R.string.icalendar_field_assignee, preferences.getInt(PREFIX_TODO + FIELD_POSITION + ASSIGNEE, 9), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + ASSIGNEE, true)));
				fields.add(new Field(11L, R.drawable.ic_attach_file,
						R.string.icalendar_field_attachments, preferences.getInt(PREFIX_TODO + FIELD_POSITION + ATTACHMENTS, 10), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + ATTACHMENTS, true)));
				fields.add(new Field(12L, R.drawable.ic_list,
						R.string.tasks_list, preferences.getInt(PREFIX_TODO + FIELD_POSITION + LIST, 11), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + LIST, true)));
				fields.add(new Field(13L, R.drawable.ic_task,
						R.string.tasks_parent, preferences.getInt(PREFIX_TODO + FIELD_POSITION + PARENT, 12), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + PARENT, true)));
				fields.add(new Field(14L, R.drawable.ic_tag,
						R.string.icalendar_field_tags, preferences.getInt(PREFIX_TODO + FIELD_POSITION + TAGS, 13), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + TAGS, true)));
				break;
			case CONTACT:
				setTitle(R.string.contacts_contacts);

				preferences = getSharedPreferences("contacts_preference", MODE_PRIVATE);

				// Contact ids 1 to 8 must agree with the CONTACT table in getFieldKey, e.g. id 7
				// is GROUPS in both places.
				fields.add(new Field(1L, R.drawable.ic_phone,
						R.string.enotes_field_phone_number, preferences.getInt(PREFIX_CONTACT + FIELD_POSITION + PHONE_NUMBER, 0), preferences.getBoolean(PREFIX_CONTACT + FIELD_VISIBILITY + PHONE_NUMBER, true)));
				fields.add(new Field(2L, R.drawable.ic_link,
						R.string.enotes_field_internet, preferences.getInt(PREFIX_CONTACT + FIELD_POSITION + INTERNET, 1), preferences.getBoolean(PREFIX_CONTACT + FIELD_VISIBILITY + INTERNET, true)));
				fields.add(new Field(3L, R.drawable.ic_location,
						R.string.icalendar_field_location, preferences.getInt(PREFIX_CONTACT + FIELD_POSITION + LOCATION, 2), preferences.getBoolean(PREFIX_CONTACT + FIELD_VISIBILITY + LOCATION, true)));
				fields.add(new Field(4L, R.drawable.ic_layers,
						R.string.additional_fields, preferences.getInt(PREFIX_CONTACT + FIELD_POSITION + ADDITIONAL_FIELDS, 3), preferences.getBoolean(PREFIX_CONTACT + FIELD_VISIBILITY + ADDITIONAL_FIELDS, true)));
				fields.add(new Field(5L, R.drawable.ic_attach_file,
						R.string.icalendar_field_attachments, preferences.getInt(PREFIX_CONTACT + FIELD_POSITION + ATTACHMENTS, 4), preferences.getBoolean(PREFIX_CONTACT + FIELD_VISIBILITY + ATTACHMENTS, true)));
				fields.add(new Field(6L, R.drawable.ic_notes,
						R.string.icalendar_field_notes, preferences.getInt(PREFIX_CONTACT + FIELD_POSITION + NOTES, 5), preferences.getBoolean(PREFIX_CONTACT + FIELD_VISIBILITY + NOTES, true)));
				fields.add(new Field(7L, R.drawable.ic_group,
						R.string.edit_rpassgroups, preferences.getInt(PREFIX_CONTACT + FIELD_POSITION + GROUPS, 6), preferences.getBoolean(PREFIX_CONTACT + FIELD_VISIBILITY + GROUPS, true)));
				fields.add(new Field(8L, R.drawable.ic_tag,
						R.string.icalendar_field_tags, preferences.getInt(PREFIX_CONTACT + FIELD_POSITION + TAGS, 7), preferences.getBoolean(PREFIX_CONTACT + FIELD_VISIBILITY + TAGS, true)));
				break;
			case PASSWORD:
				setTitle(R.string.rpass_passwords);

				preferences = getSharedPreferences("RealPass", MODE_PRIVATE);

				// Password ids 1 to 8 must agree with the PASSWORD table in getFieldKey. Id 2 uses
				// the string key PASSWORD_LABEL, not the int module constant PASSWORD.
				fields.add(new Field(1L, R.drawable.ic_account,
						R.string.rpass_field_username, preferences.getInt(PREFIX_PASSWORD + FIELD_POSITION + USERNAME, 0), preferences.getBoolean(PREFIX_PASSWORD + FIELD_VISIBILITY + USERNAME, true)));
				fields.add(new Field(2L, R.drawable.ic_lock,
						R.string.rpass_field_password, preferences.getInt(PREFIX_PASSWORD + FIELD_POSITION + PASSWORD_LABEL, 1), preferences.getBoolean(PREFIX_PASSWORD + FIELD_VISIBILITY + PASSWORD_LABEL, true)));
				fields.add(new Field(3L, R.drawable.ic_link,
						R.string.rpass_field_url, preferences.getInt(PREFIX_PASSWORD + FIELD_POSITION + URL, 2), preferences.getBoolean(PREFIX_PASSWORD + FIELD_VISIBILITY + URL, true)));
				fields.add(new Field(4L, R.drawable.ic_layers,
						R.string.additional_fields, preferences.getInt(PREFIX_PASSWORD + FIELD_POSITION + ADDITIONAL_FIELDS, 3), preferences.getBoolean(PREFIX_PASSWORD + FIELD_VISIBILITY + ADDITIONAL_FIELDS, true)));
				fields.add(new Field(5L, R.drawable.ic_notes,
						R.string.icalendar_field_notes, preferences.getInt(PREFIX_PASSWORD + FIELD_POSITION + NOTES, 4), preferences.getBoolean(PREFIX_PASSWORD + FIELD_VISIBILITY + NOTES, true)));
				fields.add(new Field(6L, R.drawable.ic_group,
						R.string.edit_rpassgroups, preferences.getInt(PREFIX_PASSWORD + FIELD_POSITION + GROUPS, 5), preferences.getBoolean(PREFIX_PASSWORD + FIELD_VISIBILITY + GROUPS, true)));
				fields.add(new Field(7L, R.drawable.ic_tag,
						R.string.icalendar_field_tags, preferences.getInt(PREFIX_PASSWORD + FIELD_POSITION + TAGS, 6), preferences.getBoolean(PREFIX_PASSWORD + FIELD_VISIBILITY + TAGS, true)));
				fields.add(new Field(8L, R.drawable.ic_attach_file,
						R.string.icalendar_field_attachments, preferences.getInt(PREFIX_PASSWORD + FIELD_POSITION + ATTACHMENTS, 7), preferences.getBoolean(PREFIX_PASSWORD + FIELD_VISIBILITY + ATTACHMENTS, true)));
				break;
		}

		// fields is handed over in id order. This method itself does not sort it by the stored
		// positions.
		recyclerView = findViewById(R.id.recycler_view_list_of_fields);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		adapter = new ManageFieldsAdapter(this, fields);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar's up arrow behaves like the back button, and returning true marks the click
		// as handled. Any other item goes to the superclass.
		if (id == android.R.id.home){
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Clearing the listener before super.onPause means clicks the adapter reports while the
		// activity is paused are not written to preferences.
		adapter.setManageFieldsAdapterListener(null);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();


		// A new listener is installed on every resume, pairing with the null set in onPause. Each
		// callback builds its keys from module and writes to preferences, both of which onCreate
		// sets.
		adapter.setManageFieldsAdapterListener(new ManageFieldsAdapter.ManageFieldsAdapterListener() {
			@Override
			public void onUpClick(final Field currentField, final Field viceVersaField) {
				// Both fields are written in one editor and a single apply, so their two positions
				// are committed together. The values are getPosition as the adapter reports them.
				// For example, if the calendar module passes category at 1 and priority at 2, this
				// stores cl_pref_field_position_category=1 and cl_pref_field_position_priority=2.
				preferences.edit()
						.putInt(getPrefix(module) + FIELD_POSITION + getFieldKey(module, currentField), currentField.getPosition())
						.putInt(getPrefix(module) + FIELD_POSITION + getFieldKey(module, viceVersaField), viceVersaField.getPosition())
						.apply();
			}

			@Override
			public void onDownClick(final Field currentField, final Field viceVersaField) {
				// Same body as onUpClick: both reported positions are stored, whatever the
				// direction of the move.
				preferences.edit()
						.putInt(getPrefix(module) + FIELD_POSITION + getFieldKey(module, currentField), currentField.getPosition())
						.putInt(getPrefix(module) + FIELD_POSITION + getFieldKey(module, viceVersaField), viceVersaField.getPosition())
						.apply();
			}

			@Override
			public void onVisibilityClick(final Field field) {
				// Stores isVisible as the Field reports it when the call arrives, under the
				// visibility key for that module and field.
				preferences.edit()
						.putBoolean(getPrefix(module) + FIELD_VISIBILITY + getFieldKey(module, field), field.isVisible())
						.apply();
			}
		});
	}

	/**
	 * Maps a module constant to its two-letter key prefix. A module with no case here gets the
	 * empty prefix from the default branch.
	 */
	private static String getPrefix(int module) {
		switch (module) {
			case CALENDAR:
				return PREFIX_CALENDAR;
			case TODO:
				return PREFIX_TODO;
			case CONTACT:
				return PREFIX_CONTACT;
			case PASSWORD:
				return PREFIX_PASSWORD;
			default:
				return "";
		}
	}

	// An id not known to the module falls through to the following modules' keys
	private static String getFieldKey(int module, Field field) {
		switch (module) {
			case CALENDAR:
				switch (field.getId().intValue()) {
					case 1:
						return EXCLUSIVE;
					case 2:
						return PRIORITY;
					case 3:
						return CATEGORY;
					case 4:
						return LOCATION;
					case 5:
						return REMINDER;
					case 6:
						return RECURRENCE;
					case 7:
						return NOTES;
					case 8:
						return ASSIGNEE;
					case 9:
						return TAGS;
					case 10:
						return ATTACHMENTS;
				}
			// Contact and password ids that are not matched continue downward the same way. The
			// password table is last, so an id that fails there leaves the outer switch.
			case TODO:
				switch (field.getId().intValue()) {
					case 1:
						return DATES;
					case 2:
						return SHOW_IN_CALENDAR;
					case 3:
						return PRIORITY;
					case 4:
						return CATEGORY;
					case 5:
						return LOCATION;
					case 6:
						return REMINDER;
					case 7:
						return RECURRENCE;
					case 8:
						return ADDITIONAL_FIELDS;
					case 9:
						return NOTES;
					case 10:
						return ASSIGNEE;
					case 11:
						return ATTACHMENTS;
					case 12:
						return LIST;
					case 13:
						return PARENT;
					case 14:
						return TAGS;
				}
			case CONTACT:
				switch (field.getId().intValue()) {
					case 1:
						return PHONE_NUMBER;
					case 2:
						return INTERNET;
					case 3:
						return LOCATION;
					case 4:
						return ADDITIONAL_FIELDS;
					case 5:
						return ATTACHMENTS;
					case 6:
						return NOTES;
					case 7:
						return GROUPS;
					case 8:
						return TAGS;
				}
			case PASSWORD:
				switch (field.getId().intValue()) {
					case 1:
						return USERNAME;
					case 2:
						return PASSWORD_LABEL;
					case 3:
						return URL;
					case 4:
						return ADDITIONAL_FIELDS;
					case 5:
						return NOTES;
					case 6:
						return GROUPS;
					case 7:
						return TAGS;
					case 8:
						return ATTACHMENTS;
				}
		}
		// Reached when the module has no case, or when the id matched neither its own table nor
		// any table after it, e.g. password id 9.
		return "";
	}

	/**
	 * Shifts every stored task position up by one and puts DATES at position 0, visible, all in
	 * one apply. Missing keys default to 0..12, so they come out as 1..13, the same defaults
	 * onCreate uses for SHOW_IN_CALENDAR through TAGS. A stored PRIORITY of 4 becomes 5. Each
	 * further call adds one again.
	 */
	public static void rebuildFieldSettingsTasks2(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("todo_preference", MODE_PRIVATE);

		// Every getInt in this chain reads the value from before this editor, because the puts
		// take effect only at apply.
		preferences.edit()
				.putInt(PREFIX_TODO + FIELD_POSITION + DATES, 0)
				.putBoolean(PREFIX_TODO + FIELD_VISIBILITY + DATES, true)
				.putInt(PREFIX_TODO + FIELD_POSITION + SHOW_IN_CALENDAR, preferences.getInt(PREFIX_TODO + FIELD_POSITION + SHOW_IN_CALENDAR, 0) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + PRIORITY, preferences.getInt(PREFIX_TODO + FIELD_POSITION + PRIORITY, 1) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + CATEGORY, preferences.getInt(PREFIX_TODO + FIELD_POSITION + CATEGORY, 2) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + LOCATION, preferences.getInt(PREFIX_TODO + FIELD_POSITION + LOCATION, 3) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + REMINDER, preferences.getInt(PREFIX_TODO + FIELD_POSITION + REMINDER, 4) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + RECURRENCE, preferences.getInt(PREFIX_TODO + FIELD_POSITION + RECURRENCE, 5) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + ADDITIONAL_FIELDS, preferences.getInt(PREFIX_TODO + FIELD_POSITION + ADDITIONAL_FIELDS, 6) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + NOTES, preferences.getInt(PREFIX_TODO + FIELD_POSITION + NOTES, 7) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + ASSIGNEE, preferences.getInt(PREFIX_TODO + FIELD_POSITION + ASSIGNEE, 8) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + ATTACHMENTS, preferences.getInt(PREFIX_TODO + FIELD_POSITION + ATTACHMENTS, 9) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + LIST, preferences.getInt(PREFIX_TODO + FIELD_POSITION + LIST, 10) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + PARENT, preferences.getInt(PREFIX_TODO + FIELD_POSITION + PARENT, 11) + 1)
				.putInt(PREFIX_TODO + FIELD_POSITION + TAGS, preferences.getInt(PREFIX_TODO + FIELD_POSITION + TAGS, 12) + 1)
				.apply();
	}

	// Old settings are keyed by the tasks prefix and the field's icon resource id
	public static void rebuildFieldSettingsTasks(Context context) {
		// Holds the thirteen task fields without DATES, numbered 1 to 13 in the order that
		// getTaskFieldKey expects.
		List<Field> fields = new ArrayList<>();

		SharedPreferences preferences = context.getSharedPreferences("todo_preference", MODE_PRIVATE);

		// Each old key ends in the decimal resource id of the field's icon. A field with no old
		// key defaults to its index and to visible.
		fields.add(new Field(1L, R.drawable.ic_event,
				R.string.tasks_show_in_calendar, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_event), 0), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_event), true)));
		fields.add(new Field(2L, R.drawable.ic_priority,
				R.string.icalendar_field_priority, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_priority), 1), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_priority), true)));
		fields.add(new Field(3L, R.drawable.ic_category,
				R.string.icalendar_field_category, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_category), 2), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_category), true)));
		fields.add(new Field(4L, R.drawable.ic_location,
				R.string.icalendar_field_location, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_location), 3), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_location), true)));
		fields.add(new Field(5L, R.drawable.ic_alarms,
				R.string.icalendar_field_reminder, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_alarms), 4), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_alarms), true)));
		fields.add(new Field(6L, R.drawable.ic_recurrence,
				R.string.icalendar_field_recurrence, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_recurrence), 5), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_recurrence), true)));
		fields.add(new Field(7L, R.drawable.ic_layers,
				R.string.additional_fields, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_layers), 6), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_layers), true)));
		fields.add(new Field(8L, R.drawable.ic_notes,
				R.string.icalendar_field_notes, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_notes), 7), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_notes), true)));
		fields.add(new Field(9L, R.drawable.ic_email,
				R.string.icalendar_field_assignee, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_email), 8), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_email), true)));
		fields.add(new Field(10L, R.drawable.ic_attach_file,
				R.string.icalendar_field_attachments, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_attach_file), 9), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_attach_file), true)));
		fields.add(new Field(11L, R.drawable.ic_list,
				R.string.tasks_list, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_list), 10), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_list), true)));
		fields.add(new Field(12L, R.drawable.ic_task,
				R.string.tasks_parent, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_task), 11), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_task), true)));
		fields.add(new Field(13L, R.drawable.ic_tag,
				R.string.icalendar_field_tags, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_tag), 12), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_tag), true)));

		// Sorts by Field's natural ordering; the loop below then assigns 0, 1, 2 and so on in that
		// sorted order. Gaps or repeats among the old positions therefore become one consecutive
		// run, and fields that compare equal keep their id order because Collections.sort is
		// stable.
		Collections.sort(fields);

		int i = 0;
		for (Field field : fields) {
			String fieldKey = getTaskFieldKey(field);
			// Each field gets its own editor and apply. apply updates the in-memory store at once
			// and writes to disk in the background.
			preferences.edit()
					.putInt(PREFIX_TODO + FIELD_POSITION + fieldKey, i)
					.putBoolean(PREFIX_TODO + FIELD_VISIBILITY + fieldKey, field.isVisible())
					.apply();
			++i;
		}
	}

	/**
	 * Key table for the thirteen-field list in rebuildFieldSettingsTasks. Task id n+1 in
	 * getFieldKey corresponds to id n here, from SHOW_IN_CALENDAR (2 there, 1 here) to TAGS (14
	 * there, 13 here). An unmatched id returns the initial empty string.
	 */
	private static String getTaskFieldKey(Field field) {
		String fieldKey = "";

		switch (field.getId().intValue()) {
			case 1:
				fieldKey = SHOW_IN_CALENDAR;
				break;
			case 2:
				fieldKey = PRIORITY;
				break;
			case 3:
				fieldKey = CATEGORY;
				break;
			case 4:
				fieldKey = LOCATION;
				break;
			case 5:
				fieldKey = REMINDER;
				break;
			case 6:
				fieldKey = RECURRENCE;
				break;
			case 7:
				fieldKey = ADDITIONAL_FIELDS;
				break;
			case 8:
				fieldKey = NOTES;
				break;
			case 9:
				fieldKey = ASSIGNEE;
				break;
			case 10:
				fieldKey = ATTACHMENTS;
				break;
			case 11:
				fieldKey = LIST;
				break;
			case 12:
				fieldKey = PARENT;
				break;
			case 13:
				fieldKey = TAGS;
				break;
		}
		return fieldKey;
	}

	// Old settings are keyed by the tasks prefix and the field's icon resource id
	public static void rebuildFieldSettingsContacts(Context context) {
		// Follows the same steps as rebuildFieldSettingsTasks, over the eight contact fields.
		List<Field> fields = new ArrayList<>();

		SharedPreferences preferences = context.getSharedPreferences("contacts_preference", MODE_PRIVATE);

		// Ids 1 to 8 match both the CONTACT case of onCreate and the CONTACT table of getFieldKey,
		// so the rewritten keys are the ones onCreate reads.
		fields.add(new Field(1L, R.drawable.ic_phone,
				R.string.enotes_field_phone_number, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_phone), 0), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_phone), true)));
		fields.add(new Field(2L, R.drawable.ic_link,
				R.string.enotes_field_internet, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_link), 1), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_link), true)));
		fields.add(new Field(3L, R.drawable.ic_location,
				R.string.icalendar_field_location, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_location), 2), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_location), true)));
		fields.add(new Field(4L, R.drawable.ic_layers,
				R.string.additional_fields, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_layers), 3), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_layers), true)));
		fields.add(new Field(5L, R.drawable.ic_attach_file,
				R.string.icalendar_field_attachments, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_attach_file), 4), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_attach_file), true)));
		fields.add(new Field(6L, R.drawable.ic_notes,
				R.string.icalendar_field_notes, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_notes), 5), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_notes), true)));
		fields.add(new Field(7L, R.drawable.ic_group,
				R.string.edit_rpassgroups, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_group), 6), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_group), true)));
		fields.add(new Field(8L, R.drawable.ic_tag,
				R.string.icalendar_field_tags, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_tag), 7), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_tag), true)));

		// Positions are renumbered 0 to 7 in sorted order, whatever range the old values had.
		Collections.sort(fields);

		int i = 0;
		for (Field field : fields) {
			// The new keys take PREFIX_CONTACT, the prefix that onCreate and the listener use for
			// contacts. Every id from 1 to 8 is matched in the CONTACT table, so none drops into
			// the password table.
			String fieldKey = getFieldKey(CONTACT, field);
			preferences.edit()
					.putInt(PREFIX_CONTACT + FIELD_POSITION + fieldKey, i)
					.putBoolean(PREFIX_CONTACT + FIELD_VISIBILITY + fieldKey, field.isVisible())
					.apply();
			++i;
		}
	}

	// Old settings are keyed by the tasks prefix and the field's icon resource id
	public static void rebuildFieldSettingsPasswords(Context context) {
		// Same steps as the contact rebuild, over the eight password fields.
		List<Field> fields = new ArrayList<>();

		SharedPreferences preferences = context.getSharedPreferences("RealPass", MODE_PRIVATE);

		// Ids 1 to 8 follow the PASSWORD case of onCreate, so getFieldKey(PASSWORD, ...) maps each
		// one back to the key onCreate reads.
		fields.add(new Field(1L, R.drawable.ic_account,
				R.string.rpass_field_username, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_account), 0), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_account), true)));
		fields.add(new Field(2L, R.drawable.ic_lock,
				R.string.rpass_field_password, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_lock), 1), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_lock), true)));
		fields.add(new Field(3L, R.drawable.ic_link,
				R.string.rpass_field_url, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_link), 2), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_link), true)));
		fields.add(new Field(4L, R.drawable.ic_layers,
				R.string.additional_fields, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_layers), 3), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_layers), true)));
		fields.add(new Field(5L, R.drawable.ic_notes,
				R.string.icalendar_field_notes, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_notes), 4), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_notes), true)));
		fields.add(new Field(6L, R.drawable.ic_group,
				R.string.edit_rpassgroups, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_group), 5), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_group), true)));
		fields.add(new Field(7L, R.drawable.ic_tag,
				R.string.icalendar_field_tags, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_tag), 6), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_tag), true)));
		fields.add(new Field(8L, R.drawable.ic_attach_file,
				R.string.icalendar_field_attachments, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_attach_file), 7), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_attach_file), true)));

		// After sorting, the loop assigns positions 0 to 7 in sorted order.
		Collections.sort(fields);
		int i = 0;
		for (Field field : fields) {
			// Writes use PREFIX_PASSWORD. The PASSWORD table is the last in getFieldKey, and every
			// id from 1 to 8 is matched there.
			String fieldKey = getFieldKey(PASSWORD, field);
			preferences.edit()
					.putInt(PREFIX_PASSWORD + FIELD_POSITION + fieldKey, i)
					.putBoolean(PREFIX_PASSWORD + FIELD_VISIBILITY + fieldKey, field.isVisible())
					.apply();
			++i;
		}
	}

	// Old settings are keyed by the tasks prefix and the field's icon resource id
	public static void rebuildFieldSettingsCalendar(Context context) {
		// Same steps over the ten calendar fields, with ids 1 to 10 as in the CALENDAR case of
		// onCreate.
		List<Field> fields = new ArrayList<>();

		SharedPreferences preferences = context.getSharedPreferences("calendar_preference", MODE_PRIVATE);

		// The ic_repeat icon id keys the old EXCLUSIVE setting, the same icon that onCreate shows
		// for that field.
		fields.add(new Field(1L, R.drawable.ic_repeat,
				R.string.icalendar_field_exclusive, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_repeat), 0), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_repeat), true)));
		fields.add(new Field(2L, R.drawable.ic_priority,
				R.string.icalendar_field_priority, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_priority), 1), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_priority), true)));
		fields.add(new Field(3L, R.drawable.ic_category,
				R.string.icalendar_field_category, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_category), 2), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_category), true)));
		fields.add(new Field(4L, R.drawable.ic_location,
				R.string.icalendar_field_location, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_location), 3), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_location), true)));
		fields.add(new Field(5L, R.drawable.ic_alarms,
				R.string.icalendar_field_reminder, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_alarms), 4), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_alarms), true)));
		fields.add(new Field(6L, R.drawable.ic_recurrence,
				R.string.icalendar_field_recurrence, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_recurrence), 5), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_recurrence), true)));
		fields.add(new Field(7L, R.drawable.ic_notes,
				R.string.icalendar_field_notes, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_notes), 6), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_notes), true)));
		fields.add(new Field(8L, R.drawable.ic_email,
				R.string.icalendar_field_assignee, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_email), 7), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_email), true)));
		fields.add(new Field(9L, R.drawable.ic_tag,
				R.string.icalendar_field_tags, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_tag), 8), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_tag), true)));
		fields.add(new Field(10L, R.drawable.ic_attach_file,
				R.string.icalendar_field_attachments, preferences.getInt(PREFIX_TODO + FIELD_POSITION + String.valueOf(R.drawable.ic_attach_file), 9), preferences.getBoolean(PREFIX_TODO + FIELD_VISIBILITY + String.valueOf(R.drawable.ic_attach_file), true)));

		// After sorting, the loop assigns positions 0 to 9 in sorted order.
		Collections.sort(fields);

		int i = 0;
		for (Field field : fields) {
			// The new keys take PREFIX_CALENDAR. Ids 1 to 10 all match the CALENDAR table, so none
			// drops into the task table that follows it.
			String fieldKey = getFieldKey(CALENDAR, field);
			preferences.edit()
					.putInt(PREFIX_CALENDAR + FIELD_POSITION + fieldKey, i)
					.putBoolean(PREFIX_CALENDAR + FIELD_VISIBILITY + fieldKey, field.isVisible())
					.apply();
			++i;
		}
	}
}
