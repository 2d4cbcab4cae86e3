/*
 * Runs the app's navigation drawer. It builds a list of entries (header, a "now" entry, one entry
 * per module that its preferences allow, upgrade unless Pro, settings and info) and shows them
 * through a NavigationDrawerAdapter. The host activity must implement NavigationDrawerCallbacks:
 * it supplies the starting selection in onAttach and is told about item and header clicks. The
 * host must call setUp after onCreateView, because setUp attaches the adapter and layout manager
 * to the RecyclerView and creates the drawer toggle that later methods rely on. Click listeners
 * exist only between onResume and onPause. Selection is tracked by item id, not by list row.
 */
package com.priralor.android.essentialpim.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.contacts.fragments.ContactsPreferenceFragment;
import com.priralor.android.epimsync.fragments.PCSyncPreferenceFragment;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.adapters.NavigationDrawerAdapter;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.notes.fragments.NotesPreferenceFragment;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Both stay null until setUp runs, which is why isDrawerOpen and selectItem check drawerLayout
     * first.
     */
    private DrawerLayout drawerLayout;
    private View drawerContentView;

    /**
     * Holds an item id (from getItemId), not a row index. The host supplies the first value in
     * onAttach, and the value is written to saved state under selectedPositionKey. A negative
     * value means no selection.
     */
    private int selectedPosition;
    /**
     * True when onCreate received saved state; it suppresses the startup selection callback.
     */
    private boolean restored;
    private boolean useAltHeaderIcon;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Found in the header only inside the runnable posted in setUp; until then refreshCloudState
     * does nothing.
     */
    private SwitchCompat cloudSwitch;
    private TextView cloudUsernameView;
    public NavigationDrawerAdapter mAdapter;

	private ActionBar getSupportActionBar2() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

    /**
     * Ids run from -1 (header) to 9 and stay fixed whatever entries are hidden, so selection
     * survives entries appearing or disappearing.
     */
    private ArrayList<NavigationDrawerAdapter.NavigationDrawerItem> createNavigationItems() {

        ArrayList<NavigationDrawerAdapter.NavigationDrawerItem> items = new ArrayList<>(6);

        items.add(new NavigationDrawerAdapter.NavigationDrawerItem(-1, null,null, 2));
        items.add(new NavigationDrawerAdapter.NavigationDrawerItem(0, R.drawable.epim_ic_create, getString(R.string.now),
                1));
        if (CalendarPreferenceFragment.showIcon(getContext())) {
            items.add(new NavigationDrawerAdapter.NavigationDrawerItem(1, R.drawable.epim_ic_event, getString(R.string.menu_calendar), 0));
        }
        if (ToDoPreferenceFragment.showIcon(getContext())) {
            items.add(new NavigationDrawerAdapter.NavigationDrawerItem(2, R.drawable.epim_ic_todo, getString(R.string.menu_to_do), 0));
        }
        if (NotesPreferenceFragment.showIcon(getContext())) {
            items.add(new NavigationDrawerAdapter.NavigationDrawerItem(3, R.drawable.epim_ic_note, getString(R.string.menu_notes), 0));
        }
        if(ContactsPreferenceFragment.showIcon(getContext())) {
            items.add(new NavigationDrawerAdapter.NavigationDrawerItem(4, R.drawable.epim_ic_contact, getString(R.string.menu_contacts), 0));
        }
        if(PassPreferenceFragment.showIcon(getContext())) {
            items.add(new NavigationDrawerAdapter.NavigationDrawerItem(5, R.drawable.epim_ic_password, getString(R.string.menu_password), 0));
        }
        if(PCSyncPreferenceFragment.showIcon(getContext())) {
            items.add(new NavigationDrawerAdapter.NavigationDrawerItem(6, R.drawable.epim_ic_synchronize, getString(R.string.synchronization), 0));
        }

        // Marks the last entry before upgrade/settings with type 1. For example, with only
        // calendar and notes shown, the notes entry gets type 1. With no module shown, this lands
        // on the "now" entry, which is already type 1.
        items.get(items.size() - 1).mType = 1;
        // Id 7 is the upgrade entry that updatePro later removes once the user becomes Pro.
        if(!ProManager.getInstanse(getContext()).isPro()) {
            items.add(new NavigationDrawerAdapter.NavigationDrawerItem(7, R.drawable.epim_ic_upgrade, getString(R.string.upgrade), 0));
        }
        items.add(new NavigationDrawerAdapter.NavigationDrawerItem(8, R.drawable.epim_ic_settings, getString(R.string.settings), 0));
        items.add(new NavigationDrawerAdapter.NavigationDrawerItem(9, R.drawable.epim_ic_about, getString(R.string.app_info), 0));

        return items;
    }

    private void syncDrawerIndicator() {
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    /**
     * False until setUp has supplied the layout and content view.
     */
    public boolean isDrawerOpen() {
        return (drawerLayout != null && drawerLayout.isDrawerOpen(drawerContentView));
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, onOptionsItemSelected is never called and the toggle would not get
		// home-button presses.
		setHasOptionsMenu(true);
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (NavigationDrawerCallbacks) context;
            // Read in onAttach, before onCreate, so onCreate can report it to the host.
            selectedPosition = ((NavigationDrawerCallbacks)context).getNavigationDrawerPosition();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        SharedPreferences appPrefs = getActivity().getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // A stored value of 0, which is also the default when nothing is stored, selects the
        // epim_square header icon; any other number selects epim_brief.
        useAltHeaderIcon = Integer.parseInt(
            appPrefs.getString(getActivity().getString(R.string.colorThemeTodo), "0")) == 0 ? true : false;

		if (savedInstanceState != null) {
			restored = true;
		} else {
			restored = false;
		}

        // Created in onCreate so the adapter exists before setUp attaches it to the RecyclerView.
        mAdapter = new NavigationDrawerAdapter(createNavigationItems(), getContext());

		// Reported only on first creation; after recreation the host is not asked to switch
		// sections again.
		if (callbacks != null && !restored) {
			callbacks.onNavigationDrawerItemSelected(selectedPosition);
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout's root is the RecyclerView itself; its layout manager is created here but
		// attached only in setUp.
		recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        layoutManager = new LinearLayoutManager(getActivity());

		return recyclerView;
	}

    @Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selectItem stops reporting to a detached activity.
		callbacks = null;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home/drawer button press; other items fall through.
		return drawerToggle.onOptionsItemSelected(item)
				|| super.onOptionsItemSelected(item);
	}

    @Override
	public void onPause() {
		super.onPause();
        // Removes click handling while the fragment is paused; onResume installs new listeners.
        mAdapter.setItemClickListener(null);
        mAdapter.setHeaderClickListener(null);
	}

    @Override
	public void onResume() {
		super.onResume();

        mAdapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the tapped view to its adapter row, then to the item id. For example,
                // with calendar hidden, row 2 holds To-do, whose id is 2.
                int position = recyclerView.getChildAdapterPosition(v);

                selectItem((int) mAdapter.getItemId(position));
            }
        });


        mAdapter.setHeaderClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onNavigationDrawerHeaderClick();
            }
        });

        // Rebuilt on resume because module visibility settings or the Pro state may have changed
        // while the fragment was paused.
        mAdapter.setItems(createNavigationItems());
        mAdapter.selectItem(selectedPosition);
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(selectedPositionKey, selectedPosition);
	}

    /**
     * Takes an item id. The host is told only when the id changed or the back stack is non-empty,
     * so tapping the current section still reaches the host when fragments are stacked over it.
     * drawerToggle must already exist, so this requires setUp.
     */
    public void selectItem(int position) {
        if (mAdapter != null) {
            mAdapter.selectItem(position);
        }

		if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContentView);
		}

        int prevPosition = selectedPosition;
        selectedPosition = position;

        if (callbacks != null) {
            if (prevPosition != position || getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                callbacks.onNavigationDrawerItemSelected(position);
                drawerToggle.syncState();
            }

        }
	}

    /**
     * Updates the highlight and stored id without closing the drawer or notifying the host; a
     * negative id clears the highlight.
     */
    public void selectItemExt(int position) {
        if (mAdapter != null) {
            if (position >= 0) {
                mAdapter.selectItem(position);
            } else {
                mAdapter.clearItemSelection();
            }
        }
        selectedPosition = position;
    }

    /**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 *
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
     * @param toolbar
	 *          The Toolbar of the activity.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {

		// The drawer's content view, used to open, close and test the drawer.
		drawerContentView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

        // Relies on onCreateView having run, since recyclerView and layoutManager are set there.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        mAdapter.selectItem(selectedPosition);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// tie the drawer to the toolbar
		drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout,
				toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
            public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				// Drawer events can arrive after the fragment is detached, when getActivity would
				// be null.
				if (!isAdded()) {
					return;
                }

				getActivity().supportInvalidateOptionsMenu(); // calls
																// onPrepareOptionsMenu()
			}

			@Override
            public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				if (!isAdded()) {
					return;
				}

                // sync cloud switch
                refreshCloudState();

                // refresh items, the Pro state may have changed
                mAdapter.setItems(createNavigationItems());
                // Reapplied because setItems replaced the list the highlight was set on.
                mAdapter.selectItem(selectedPosition);

                getActivity().supportInvalidateOptionsMenu(); // calls
			                                                    // onPrepareOptionsMenu()
			}
		};

		// Set up the header views once the drawer layout has been laid out.
        this.drawerLayout.post(new Runnable() {
			@Override
            public void run() {
                // The header views exist only after layout, which is why they are looked up in
                // this posted runnable.
                ImageView img = drawerLayout.findViewById(R.id.app_icon);
                if (img != null)
                    img.setImageResource(useAltHeaderIcon ? R.drawable.epim_square : R.drawable.epim_brief);

                cloudSwitch = drawerLayout.findViewById(R.id.cloud_state);

                cloudUsernameView = drawerLayout.findViewById(R.id.cloud_username);

                refreshCloudState();

                if (cloudSwitch != null) {
                    cloudSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Turning on while logged out closes the drawer and shows the
                            // activity's cloud_login view; turning off removes the account. Either
                            // way, refreshCloudState then re-reads the stored login state.
                            if (isChecked) {
                                if (!EPIMApplication.isLoggedCloud(getContext()) && getActivity() != null) {
                                    drawerLayout.closeDrawers();
                                    if(getActivity().findViewById(R.id.cloud_login) != null)
                                        getActivity().findViewById(R.id.cloud_login).setVisibility(View.VISIBLE);
                                }
                            } else {
                                EPIMApplication.removeCloudAccount(NavigationDrawerFragment.this.requireContext());
                            }

                            refreshCloudState();
                        }
                    });
                }

                syncDrawerIndicator();

                drawerToggle.syncState();
			}
		});

        // Back stack changes resync the drawer indicator.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
            public void onBackStackChanged() {
				syncDrawerIndicator();
			}
		});

        // Set the drawer toggle as the DrawerListener
		this.drawerLayout.addDrawerListener(drawerToggle);

        // Show the global app drawerToggle? Yes.
        getSupportActionBar2().setDisplayHomeAsUpEnabled(true);
        syncDrawerIndicator();
	}

    /**
     * Acts only once the user is Pro. 7 is passed to deleteItem; the removed adapter position is
     * the row that held id 7.
     */
    public void updatePro() {
        if(ProManager.getInstanse(getContext()).isPro()) {
            int row = -1;
            // The row is found before deleteItem so that the removal can be reported at its
            // adapter position.
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                if (mAdapter.getItemId(i) == 7) {
                    row = i;
                    break;
                }
            }
            mAdapter.deleteItem(7);
            if (row >= 0) {
                mAdapter.notifyItemRemoved(row);
            }
        }
    }

    private void refreshCloudState() {
        // Does nothing until the posted header lookup has found the switch; cloudUsernameView is
        // set in the same step.
        if (cloudSwitch == null)
            return;

        cloudSwitch.setChecked(EPIMApplication.isLoggedCloud(getContext()));
        cloudUsernameView.setText(EPIMApplication.getCloudUsername(getContext()));
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
        void onNavigationDrawerItemSelected(int position);

        void onNavigationDrawerLoginSet();

        void onNavigationDrawerHeaderClick();

        /**
         * Queried once, in onAttach, to seed selectedPosition.
         */
        int getNavigationDrawerPosition();
	}

    /**
     * Key under which onSaveInstanceState stores the selected id.
     */
    private static final String selectedPositionKey = "selected_navigation_drawer_position";
}
