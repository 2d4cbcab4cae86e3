package com.priralor.android.calendar.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.priralor.android.calendar.adapters.CategoryManagerAdapter;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SpecificationUtil;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;
import com.priralor.android.essentialpim.specifications.CategoryWithNone;
import com.priralor.android.todo.database.DBTasksHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

/**
 * This Activity shows the list of all available categories.
 * A user may create in this Activity new categories, edit or delete it.
 * A user may also choose a default category in this Activity.
 * Activity finishes with result <code>RESULT_OK</code> if a user added, changed or deleted some category.
 * If the user made no changes Activity finishes with result <code>RESULT_CANCELED</code>.
 */
public class CategoriesManagerActivity extends EpimActivity implements CategoryManagerAdapter.OnMenuItemClickListener {
    public static final int REQUEST_CATEGORY = 1;
    /**
     * Request code for starting CategoryEditActivity to create or edit a category.
     */
	private static final int REQUEST_EDIT_CATEGORY = 2;

     private List<Category> categories;
    private ListView listView;
    private CategoryManagerAdapter adapter;

    // represents whether user made changes
    private boolean changed;

    private Toolbar toolbar;
    private LoadCategoriesTask loadTask;
    private DeletionAsyncTask deletionTask;

    // initializes list in this Activity
    private void setupList() {
    	// Runs again after every load. It creates a fresh adapter and re-registers the menu
    	// listener.
    	listView = findViewById(R.id.list);

    	adapter = new CategoryManagerAdapter(this,categories);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                    final View view, final int position, final long id) {
                // The position indexes the same list the adapter was built from. setupList keeps
                // the two in step after every reload.
                CategoriesManagerActivity.this.openCategoryEditor(categories.get(position));
            }
        });
        // sets content to show if there are no available categories
        listView.setEmptyView(findViewById(R.id.empty));
        adapter.setOnMenuItemClickListener(this);
    }

    // prepares and shows Dialog where a user can choose options in category deleting
    private void showDeleteDialog(final long categoryId, final CharSequence name) {
		DBTasksHelper taskHelper = DBTasksHelper.getInstance(this);
		DBCalendarHelper calendarHelper = DBCalendarHelper.getInstance(this);
		// A one-element array, so the anonymous listener can change the choice. Index 0 matches
		// the only checkbox label.
		final boolean[] deleteRelatedItems = { false };

		String[] checkBoxLabels = new String[] { getString(R.string.delete_related_items) };

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(String.format(getResources().getString(R.string.category_delete_dialog_message), name));
		// The checkbox appears only when some task or event uses the category. Otherwise
		// deleteRelatedItems[0] stays false.
		if (taskHelper.taskWithCategoryExist(categoryId) || calendarHelper.eventWithCategoryExist(categoryId)) {
			dialog.setMultiChoiceItems(checkBoxLabels, deleteRelatedItems,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
							deleteRelatedItems[which] = isChecked;
						}
					});
		}

		// Inside the listener below, "this" refers to the listener, so the activity is captured
		// here.
		final CategoriesManagerActivity activity = this;

		dialog.setPositiveButton(R.string.delete_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
            	// A new deletion starts only when neither a deletion nor a load is in progress.
            	// This stops a second run and stops the list being rebuilt under a deletion.
            	if (!deletionTask.isRunning && !loadTask.loading) {
                    // if there is no running DeletionAsyncTask yet,
                    // then executes new deletionTask
                		CategoriesManagerActivity.this.deletionTask = new DeletionAsyncTask(activity, deleteRelatedItems[0],getApplicationContext());
                		CategoriesManagerActivity.this.deletionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryId);
                	}
			}
		});

		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		dialog.show();
    }

    private void openCategoryEditor(Category category) {
        // sets to Intent necessary values
        Intent intent = new Intent(getApplicationContext(), CategoryEditActivity.class);
        intent.putExtra("operation", "edit_category");
        // putExtra accepts the category only because Category is Parcelable or Serializable.
        intent.putExtra("category_object", category);

        startActivityForResult(intent, REQUEST_EDIT_CATEGORY);
    }

    @Override
    public void finish() {
        // if user added, changed or deleted some category then set to Intent result code RESULT_OK
        // otherwise set RESULT_CANCELED
        setResult(changed ? RESULT_OK : RESULT_CANCELED);

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EPIMApplication.updateCategoryNotificationChannel(this);
        }

        super.finish();
    }

    // processes the result of a sub Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if user has created a new category or edited some then executes new LoadCategoriesTask that gets all available categories
        if (requestCode == REQUEST_EDIT_CATEGORY && resultCode == Activity.RESULT_OK) {
        	// Marks the session as changed so finish() reports RESULT_OK.
        	changed = true;
            loadTask = new LoadCategoriesTask(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // creates Activity
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views inflated afterwards use it.
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories_manager);
        setTitle(R.string.category_manager_title);
        setSupportActionBar((toolbar = findViewById(R.id.toolbar)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Non-null only after a configuration change. The tasks are re-attached to this new
        // instance, and their progress dialogs are shown again because detach dismissed the old
        // ones.
        RetainedState mWorkerFragment = (RetainedState)getLastCustomNonConfigurationInstance();
        if (mWorkerFragment != null) {
        	changed = mWorkerFragment.changed;
        	loadTask = mWorkerFragment.loading;
        	loadTask.attach2(this);
            // While the load is still running its onPostExecute will fill the list, so the
            // retained list is used only once loading has finished.
            if (loadTask.isLoading()) {
            	loadTask.showDialog2();
            } else {
            	categories = mWorkerFragment.categoryList;
            	setupList();
            }
        	deletionTask = mWorkerFragment.deletion;
        	deletionTask.attach(this);
            if (deletionTask.isRunning()) {
            	deletionTask.showDialog();
            }
        } else {
        	// On first start an idle deletion task is created so the delete button can read its
        	// flags without a null check.
        	changed = false;
            loadTask = new LoadCategoriesTask(this);
            deletionTask = new DeletionAsyncTask(this, false,getApplicationContext());
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // processes the FAB clicks,
        // it means prepares Intent and starts Activity to create a new category
        ((FloatingActionButton)findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), CategoryEditActivity.class);
                    intent.putExtra("operation", "add_category");
                    startActivityForResult(intent, REQUEST_EDIT_CATEGORY);
                }
            });
    }

    /**
     * Holds what must survive a configuration change: the change flag, both tasks and the loaded
     * list. The list may be null if loading had not finished.
     */
    private class RetainedState {
    	boolean changed;
    	LoadCategoriesTask loading;
    	DeletionAsyncTask deletion;
    	List<Category> categoryList;
    	public RetainedState(boolean changed, LoadCategoriesTask loading, DeletionAsyncTask deletion, List<Category> categoryList) {
    		this.changed = changed;
    		this.loading = loading;
    		this.deletion = deletion;
    		this.categoryList = categoryList;
    	}
    }


    /**
     * Static, so it holds no hidden reference to the activity. mActivity is swapped through attach
     * and detach across configuration changes.
     */
    public static class DeletionAsyncTask extends AsyncTask<Long,Void,Void> {
        public Activity mActivity;
        public ProgressDialog mProgressDialog;
        public Context context;

        public boolean isRunning;

        // true if user wants to delete related items,
        // false - otherwise
        public boolean deleteRelated;

        protected DeletionAsyncTask(Activity activity, boolean deleteRelated, Context context) {
        	attach(activity);
            isRunning = false;
            this.context = context;
            this.deleteRelated = deleteRelated;
        }

        public void attach(Activity activity) {
            this.mActivity = activity;
        }

        /**
         * The progress dialog belongs to the old activity's window, so it is dismissed here.
         * showDialog builds a new one after attach.
         */
        public void detach() {
        	if (isRunning) {
        		mProgressDialog.dismiss();
        	}
            this.mActivity = null;
        }

        // remove category
        @Override
        protected Void doInBackground(Long... categoryIds) {
        	CategoryRepository categoryRepository = DBEpimHelper.getInstance(context).getCategoryRepository();
        	// get Account to check is this category from Google account
        	String calendarAccount = context.getSharedPreferences("calendar_preference", 0).getString("cl_pref_key_account", null);
        	// get the tasks account used when deleting related tasks
        	String todoAccount = context.getSharedPreferences("todo_preference", 0).getString("td_pref_key_account", null);
        	// Only the first id is used; any further ids are ignored.
        	long categoryId = categoryIds[0];

        	Category category = categoryRepository.get(categoryId);

        	// if category from Google account, then only mark this category as deleted
        	boolean deletePermanent;
        	// A Google category is only flagged as deleted when a calendar account is stored.
        	// Otherwise its row is removed from the database.
        	if (category.fromGoogle() && calendarAccount != null && calendarAccount.length() > 0) {
        		deletePermanent = false;
        	} else {
        		deletePermanent = true;
        	}

        	// remove related tasks or events if a user wants that
        	if (deleteRelated) {
        		// Each flag is true when its account preference is missing or empty. The calendar
        		// flag comes from the calendar account and the tasks flag from the tasks account.
        		boolean calendarRelatedNotRemove = calendarAccount == null || calendarAccount.length() <= 0;
        		boolean todoRelatedNotRemove = todoAccount == null || todoAccount.length() <= 0;

        		// removes related tasks from the application
                DBTasksHelper.getInstance(context).deleteTaskByCategoryId(category.getId(), todoRelatedNotRemove);

                // removes related events from the application
        		DBCalendarHelper.getInstance(context).deleteTaskByCategoryId(category.getId(), calendarRelatedNotRemove);
        	}

            if (deletePermanent) {
            	// remove category from the application
            	categoryRepository.delete(categoryId);
            } else {
                // mark category as deleted
                ContentValues cv = new ContentValues();

                // Marks the row as deleted, with last_changed set to the current time in
                // milliseconds.
                cv.put("_id", categoryId);
                cv.put("deleted", 1);
                cv.put("last_changed", System.currentTimeMillis());

                categoryRepository.update(cv);
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                EPIMApplication.updateCategoryNotificationChannel(context);
            }

        	return null;
        }

        public boolean isRunning() {
        	return isRunning;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses the dialog most recently created by showDialog, which may be the one
            // rebuilt after a rotation.
            mProgressDialog.dismiss();
            isRunning = false;

            // Reloading the list drops the removed category. Any other host activity is finished
            // instead.
            if (mActivity instanceof CategoriesManagerActivity) {
                // mark the Activity as changed and reload its list of categories
            	((CategoriesManagerActivity)mActivity).changed = true;
                ((CategoriesManagerActivity)mActivity).loadTask = new LoadCategoriesTask(((CategoriesManagerActivity)mActivity));
                ((CategoriesManagerActivity)mActivity).loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                this.mActivity.finish();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the dialog appears, so a rotation during the work keeps
            // the running state.
            isRunning = true;
            showDialog();
            super.onPreExecute();
        }

        public void showDialog() {
            if (this.mActivity != null){
                this.mProgressDialog = new ProgressDialog(this.mActivity);
                this.mProgressDialog.setMessage(mActivity.getResources().getString(R.string.category_manager_task_message));
                this.mProgressDialog.setIndeterminate(true);
                // The dialog cannot be cancelled, which keeps the user from acting while the
                // database work runs.
                this.mProgressDialog.setCancelable(false);
                this.mProgressDialog.show();
            }
        }
    }

    // gets all available categories
    static class LoadCategoriesTask extends AsyncTask<Void, Void, List<Category>> {
    	private ProgressDialog progressDialog;
        private CategoriesManagerActivity activity;
        private boolean loading;

        protected LoadCategoriesTask(CategoriesManagerActivity activity) {
            attach2(activity);
            loading = false;
        }

        public void attach2(CategoriesManagerActivity activity) {
        	this.activity = activity;
        }

        public void detach2() {
        	if (loading) {
        		progressDialog.dismiss();
        	}
            this.activity = null;
        }

		@Override
		protected List<Category> doInBackground(Void... params) {
			List<Category> categories = DBEpimHelper.getInstance(activity).getCategoryRepository()
					.get("position ASC", SpecificationUtil.and(new CategoryWithNone(false), new CategoryDeleted(false)));
			return categories;
		}

        public boolean isLoading() {
        	return loading;
        }

        @Override
        protected void onPostExecute(List<Category> result) {
        	// The adapter is rebuilt around the new list, so click positions match it.
        	activity.categories = result;
        	activity.setupList();

            progressDialog.dismiss();
            loading = false;
            super.onPostExecute(result);
        }

        public void showDialog2() {
            if (this.activity != null){
            	this.progressDialog = new ProgressDialog(this.activity);
                this.progressDialog.setMessage(activity.getResources().getString(R.string.please_wait));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Set before the dialog is shown; onCreate reads it after a rotation to decide whether
            // to wait or to reuse the retained list.
            loading = true;
            showDialog2();
            super.onPreExecute();
        }
    }

    // opens category editor if user selected in context menu "Edit" item, or delete category if the item "Delete" was chosen
    @Override
    public boolean onMenuItemClick(MenuItem item, Category category){
        if(item.getItemId() == R.id.edit){
            openCategoryEditor(category);
            return true;
        } else if (item.getItemId() == R.id.delete) {
            showDeleteDialog(category.getId(), category.getText());
            return true;
        } else if (item.getItemId() == R.id.default_category) {
            // toggles the chosen category as the default one
            SharedPreferences sp = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            // Returns -1 when no default has been stored.
            Long defCatId = sp.getLong("epim_pref_key_default_category_id",-1);
            // Choosing the current default again clears it by storing 0. Choosing any other
            // category makes that one the default.
            if (defCatId.equals(category.getId())) {
                sp.edit().putLong("epim_pref_key_default_category_id", 0).apply();
            } else {
                sp.edit().putLong("epim_pref_key_default_category_id", category.getId()).apply();
            }

            // Redraws the rows after the stored default has changed.
            adapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.default_category_help) {
            // if help item was chose then shows help dialog
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(R.string.default_category_help);
            adb.setPositiveButton(R.string.ok, null);
            adb.show();
            return true;
        }
        return false;
    }

    // processes the option menu clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, so the result set in finish() is still delivered.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
    // when user leaves the Activity the listeners have to be removed
        if (listView != null && listView.getAdapter() != null) {
            ((CategoryManagerAdapter)listView.getAdapter()).setOnMenuItemClickListener(null);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    // when user returns back to the Activity the listeners have to be added again
        if (listView != null && listView.getAdapter() != null) {
            ((CategoryManagerAdapter)listView.getAdapter()).setOnMenuItemClickListener(this);
        }
    }

    @Override
    @Deprecated
    public Object onRetainCustomNonConfigurationInstance() {
     	// Drops references to this instance and closes its dialogs. The new instance re-attaches
     	// the tasks in onCreate.
     	loadTask.detach2();
    	deletionTask.detach();
    	return new RetainedState(changed, loadTask, deletionTask, categories);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
