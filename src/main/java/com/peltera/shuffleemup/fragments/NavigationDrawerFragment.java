package com.peltera.shuffleemup.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.utilities.NavigationDrawerCallbacks;

import org.apache.log4j.Logger;

/**
 * The navigation drawer: a list of the seven screens. A pick is handed to the activity's
 * NavigationDrawerCallbacks, and the first screen is picked once when the activity is created.
 */
public class NavigationDrawerFragment extends Fragment {

	private static final Logger log = Logger.getLogger(NavigationDrawerFragment.class.getSimpleName());

	private NavigationDrawerCallbacks mCallbacks;
	private ListView mDrawerListView;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.info("onCreateView(...)");
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// Same order as the positions MainActivity.onNavigationDrawerItemSelected and setNav use.
		mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_list_item_activated_1, new String[]{
				getString(R.string.side_menu_now_playing), getString(R.string.side_menu_queue),
				getString(R.string.side_menu_artist), getString(R.string.side_menu_album),
				getString(R.string.side_menu_song), getString(R.string.side_menu_genre),
				getString(R.string.side_menu_playlists)}));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return mDrawerListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity's onCreate: this first pick (Now Playing) sets the fragment
		// manager and puts the first screen into the container.
		selectItem(0);
	}

	/**
	 * Hooks the drawer to the toolbar's navigation button.
	 * @param fragmentId The id of this fragment in the activity's layout.
	 * @param drawerLayout The activity's drawer layout.
	 * @param toolbar The activity's toolbar.
	 */
	public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
				R.string.app_name, R.string.app_name);
		mDrawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
	}

	private void selectItem(int position) {
		setNavDrawerPosition(position);
		closeDrawer();
		mCallbacks.onNavigationDrawerItemSelected(position);
	}

	/**
	 * Highlights the item of the screen shown; never calls back.
	 * @param position The position of the item.
	 */
	public void setNavDrawerPosition(int position) {
		mDrawerListView.setItemChecked(position, true);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void closeDrawer() {
		mDrawerLayout.closeDrawer(mFragmentContainerView);
	}
}
