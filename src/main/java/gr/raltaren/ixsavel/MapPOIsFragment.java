/*
 * Runs the points-of-interest screen: a Google map under a sliding sheet holding a category tab
 * bar, a ViewPager and a ListView, moved among three modes kept in `state` (0 category list, 1 map
 * with one place per page, 2 sublist of a place). onCreateView loads the categories cursor from
 * poi_data into the pager and the first category's places into the list. A list tap moves from 0
 * to 1, and backPressed walks 2 to 1 to 0. cursorPlaces is shared by the page listener, setMarker
 * and the camera listener, and mMap and mMarker exist only after onMapReady runs asynchronously.
 */
package gr.raltaren.ixsavel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MapPOIsFragment extends ParentFragment implements OnMapReadyCallback {
	/**
	 * Icon tables indexed directly by a row value from 1 upward; slot 0 holds 0 so index 1 maps to
	 * the first drawable, e.g. a PARENT of 2 picks icon2 in setMarker.
	 */
	public static int[] categ_icons = new int[]{0, R.drawable.icon1, R.drawable.icon2, R.drawable.icon3};
	public static int[] poi_icons = new int[]{0, R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5, R.drawable.p6};
	public static int[] poi_buttons = new int[]{0, R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4, R.drawable.b5, R.drawable.b6};

	private ViewPager viewpager;
	private TabLayout tablayout;
	private ListView listview;

	/**
	 * Pager position of the chosen category tab; openList restores it, and the values 4 and 5
	 * switch setMarker and the list loading to other branches.
	 */
	private int selCategory;
	private int selID;

	/**
	 * Largest height of the fragment view seen so far, recorded before the sheet shrinks, and used
	 * as the target height when the sheet grows back.
	 */
	private int pageHeight =0;
	/**
	 * loadPlaces and loadSearchPlaces close the previous cursorPlaces before replacing it, and
	 * loadSubplaces does the same for cursorSublist.
	 */
	private Cursor cursorPlaces, cursorCategories, cursorSublist;
	/**
	 * Mode of the screen: 0 list, 1 map, 2 sublist; the page listener, list click handler and
	 * backPressed all branch on it.
	 */
	private int state;

	private FusedLocationProviderClient mFusedLocationClient;
	/**
	 * Filled asynchronously from the last known location, so it may still be null when the first
	 * places are loaded; a null fix never overwrites an earlier one.
	 */
	private Location currentLocation;

	public GoogleMap mMap;
	private LatLng mLocation;
	private Marker mMarker;

	public MapPOIsFragment(){
		state =0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_pois, container, false);
		//Soft InputMode for the POI Fragments
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		// Resets the static search query in poi_data before any cursor is loaded.
		poi_data.searchQuery = null;

		//GooglePlayServices Location Provider
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
		//Get the last known Location
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Runs only when both location permissions are granted, and the listener is tied to
			// the activity's lifecycle.
			mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) currentLocation = location;
				}
			});
		}

		//Initialize List - Pager - Tabs
		listview = view.findViewById(R.id.poi_list);
		viewpager = view.findViewById(R.id.pois_pager);
		tablayout = view.findViewById(R.id.pois_tabs);
		// POI "Details" pager
		final POIPagerAdapter adapter2 = new POIPagerAdapter(getChildFragmentManager());
		// Query id 0 returns the categories; each row becomes a pager page and a tab.
		cursorCategories = poi_data.get(getActivity(), 0,null);
		adapter2.data = cursorCategories;
		adapter2.mMarker = mMarker;
		adapter2.mMap = mMap;
		if (mMarker!=null) mMarker.setTag(null);
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				MainActivity.hideKeyboard(getActivity());
			}

			public void onPageSelected(int position) {
				// Captures the full height while the sheet is still open so openList and
				// openSublist can restore it.
				if (pageHeight < getView().getHeight()) pageHeight = getView().getHeight();

				// Tab List
				if (state==0){
					selCategory = position;
					if (selCategory == 5)
						loadSearchPlaces();
					else {
						int id = ((POIPagerFragment) adapter2.getItem(position)).gID;
						loadPlaces(id);
					}
					// Keeps the tab bar in step with swipes; the tab listener then sets the pager
					// to the same position.
					tablayout.getTabAt(position).select();
				}

				// POI on MAP
				if (state==1) {
					// In map mode pages follow the rows of cursorPlaces, so the marker moves to
					// the row of the new page.
					cursorPlaces.moveToPosition(position);
					setMarker();
				}

				// POI on Subcategory
				if (state==2){
					// In sublist mode a new page reloads the sublist for the place at that page.
					openSublist();
				}
			}
		});
		viewpager.setAdapter(adapter2);

		//--------------------------------------------------------------------------------------------------------------

		// Initialize Categories Tabs
		cursorCategories.moveToFirst();
		// Needs at least one category row, since getInt on an empty cursor throws.
		loadPlaces(cursorCategories.getInt(0));

		//On List Item Click
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				MainActivity.hideKeyboard(getActivity());
				// Tab List
				if (state==0) {
					// List positions match cursor rows one to one.
					cursorPlaces.moveToPosition(position);
					selID = cursorPlaces.getInt(0);
					//subtitles (phones)
					if (cursorPlaces.getInt(cursorPlaces.getColumnIndex("PARENT"))<-20){
						String title =cursorPlaces.getString(cursorPlaces.getColumnIndex("TITLE"));
						String number =cursorPlaces.getString(cursorPlaces.getColumnIndex("MOBILE"));
						((MainActivity) getActivity()).callPhone("Προσοχή, θα τηλεφωνήσετε στον θηροφύλακα!",title + "\nΤηλ:" + number, number);
					}
					//normal open
					else {
						// setMarker reads the row just selected, so it must run before the pager
						// is swapped to the places cursor.
						setMarker();
						openMap();
						POIPagerAdapter adapter = new POIPagerAdapter(getChildFragmentManager());
						adapter.mMarker = mMarker;
						adapter.mMap = mMap;
						if (mMarker != null) mMarker.setTag(null);
						adapter.data = cursorPlaces;
						viewpager.setAdapter(adapter);
						// For category 5 the tapped row is handed to the adapter as lockedRow and
						// refreshed instead of scrolling the pager to it.
						if (selCategory == 5) {
							adapter.lockedRow = position;
							adapter.notifyDataSetChanged();
						} else viewpager.setCurrentItem(position, false);
					}
				}
				//Sublist Click
				if (state==2) {
					// In sublist mode every row is a phone entry, so a tap always prompts a call.
					cursorSublist.moveToPosition(position);
					String title =cursorSublist.getString(cursorSublist.getColumnIndex("TITLE"));
					String number =cursorSublist.getString(cursorSublist.getColumnIndex("MOBILE"));
					((MainActivity) getActivity()).callPhone("Προσοχή, θα τηλεφωνήσετε στον θηροφύλακα!",title + "\nΤηλ:" + number, number);
				}
			}
		});

		//TabLayout Listener
		this.tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			public void onTabUnselected(TabLayout.Tab tab) { }
			public void onTabReselected(TabLayout.Tab tab) {}
			// Only moves the pager; loading happens in onPageSelected.
			public void onTabSelected(TabLayout.Tab tab) { viewpager.setCurrentItem(tab.getPosition(), true); }
		});

		return view;
	}

	public void doCall(String t, String m, String n) { }

	/**
	 * Collapses the sheet so only the pager, minus the line's height, stays over the map, e.g. a
	 * 300 px pager and 4 px line give 296 px.
	 */
	public void openMap() {
		state=1;
		((MainActivity) getActivity()).switchBackButton(true);
		this.tablayout.setVisibility(View.GONE);
		final View view = getView().findViewById(R.id.poi_sheet);
		View line = getView().findViewById(R.id.orangeline);
		if (pageHeight < getView().getHeight()) pageHeight = getView().getHeight();
		view.startAnimation(new POIAnim(view, this.viewpager.getHeight()-line.getHeight()));
	}

	public void openList() {
		// Set before swapping the adapter so any page event from setCurrentItem takes the list
		// branch.
		state=0;
		((MainActivity) getActivity()).switchBackButton(false);
		this.tablayout.setVisibility(View.VISIBLE);
		POIPagerAdapter adapter = new POIPagerAdapter(getChildFragmentManager());
		adapter.mMarker = mMarker;
		adapter.mMap = mMap;
		if (mMarker!=null) mMarker.setTag(null);
		adapter.data = cursorCategories;
		viewpager.setAdapter(adapter);
		viewpager.setCurrentItem(selCategory,false);
		// Re-reads the saved category's id because cursorPlaces still holds the places or search
		// rows from map mode.
		cursorCategories.moveToPosition(selCategory);
		loadPlaces(cursorCategories.getInt(0));
		final View view = getView().findViewById(R.id.poi_sheet);
		view.startAnimation(new POIAnim(view, pageHeight));
	}

	public void openSublist() {
		state=2;
		((MainActivity) getActivity()).switchBackButton(true);
		this.tablayout.setVisibility(View.GONE);
		// The current page picks the place whose id is the parent for the sublist query.
		cursorPlaces.moveToPosition(viewpager.getCurrentItem());
		loadSubplaces(cursorPlaces.getInt(0));
		final View view = getView().findViewById(R.id.poi_sheet);
		view.startAnimation(new POIAnim(view, pageHeight));
	}


	/**
	 * Swaps in a new places cursor; the page listener, setMarker and the camera listener all read
	 * cursorPlaces, so their rows change with it.
	 */
	public void loadPlaces(int id) {
		POIAdapter adapter = new POIAdapter();
		adapter.data = poi_data.get(getActivity(), id, currentLocation);
		if (cursorPlaces != null) cursorPlaces.close();
		cursorPlaces = adapter.data;
		listview.setAdapter(adapter);
	}

	public void loadSearchPlaces() {
		POIAdapter adapter = new POIAdapter();
		// Same as loadPlaces but with the fixed query id -3 used for the search category.
		adapter.data = poi_data.get(getActivity(),-3,currentLocation);
		if (cursorPlaces != null) cursorPlaces.close();
		cursorPlaces = adapter.data;
		listview.setAdapter(adapter);
	}
	/**
	 * Uses its own cursor so cursorPlaces and the pager still point at the place when back returns
	 * to the map.
	 */
	public void loadSubplaces(int id) {
		POIAdapter adapter = new POIAdapter();
		adapter.data = poi_data.get(getActivity(), id, currentLocation);
		if (cursorSublist != null) cursorSublist.close();
		cursorSublist = adapter.data;
		listview.setAdapter(adapter);
	}

	/**
	 * Returns true when it handled back: sublist goes to map, map goes to list; list mode returns
	 * false so the activity handles it.
	 */
	public boolean backPressed(){
		if (state==0) return false;
		if (state==1) {
			openList();
			return true;
		}
		if (state==2) {
			openMap();
			return true;
		}
		return false;
	}

	//Initialize Android Maps
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		// mMap is set only in onMapReady, so the map type button and search result need the map
		// loaded first.
		mapFragment.getMapAsync(this);
		//MapType Button
		view.findViewById(R.id.map_type).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cycles NORMAL, SATELLITE, TERRAIN, HYBRID; e.g. HYBRID (4) plus one is 5, past
				// HYBRID, so it wraps to NORMAL (1).
				int type = mMap.getMapType();
				type++;
				if (type>GoogleMap.MAP_TYPE_HYBRID) type=GoogleMap.MAP_TYPE_NORMAL;
				SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Saved in the activity's preferences so onMapReady restores the chosen type next
				// time.
				editor.putInt("mapType", type);
				editor.commit();
				mMap.setMapType(type);
			}
		});
		//Google Places AutoComplete
		view.findViewById(R.id.map_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Places is initialised once, on the first search tap, with the maps key and the
				// default locale.
				if (!Places.isInitialized()) {
					Places.initialize(getActivity().getApplicationContext(),getString(R.string.google_maps_key), Locale.getDefault());
				}

				// Set the fields to specify which types of place data to return after the user has made a selection.
				List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME,Place.Field.LAT_LNG);

				// Start the autocomplete intent.
				Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
						.setCountry("gr")
						.build(getActivity());
				// Request code 401 is matched in onActivityResult.
				startActivityForResult(intent, 401);
			}
		});

		((MainActivity) getActivity()).displayHelp(1);
	}

	//Handle Google Places activity return to this activity MapPOIsFragment
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 401) {
			// Cancelled or failed searches are ignored; a chosen place centres the camera at zoom
			// 13.
			if (resultCode == Activity.RESULT_OK) {
				Place place = Autocomplete.getPlaceFromIntent(data);
				LatLng ll = place.getLatLng();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 13));
			}
		}
	}

	//ON MAP READY
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getContext(),R.raw.mapstyle);
		mMap.setMapStyle(style);
		//Get the maptype form memory
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		// Falls back to NORMAL when no type has been saved.
		int mapType = sharedPref.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
		mMap.setMapType(mapType);
		//Set some Settings
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		mLocation = new LatLng(38, 23.7);
		// The single marker is created here at fixed start coordinates, and is later only moved
		// and re-iconed.
		mMarker = mMap.addMarker(new MarkerOptions()
				.position(mLocation));
		// Asks for fine location only when neither permission is granted; with either one the
		// my-location layer is enabled.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MainActivity.PERM_ACCESS_FINE_LOCATION);
		}
		else mMap.setMyLocationEnabled(true);

		//Update MARKER POSITION (when centered on "My" Location)
		mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			public void onCameraMove() {
				// The marker follows the camera only when the current row has id -1 (current
				// location) or matches the marker's tag. cursorPlaces must already be loaded, or
				// this throws; a page past its rows (a tab in the list state) leaves the marker.
				if (!cursorPlaces.moveToPosition(viewpager.getCurrentItem())) return;
				boolean update =false;
				if (cursorPlaces.getInt(0)==-1) update = true;
				if (mMarker.getTag()!=null)
					if (cursorPlaces.getInt(0) == (int)mMarker.getTag()) update = true;
				// Moving to the camera target keeps the marker at the screen centre while the user
				// pans.
				if (update) mMarker.setPosition(mMap.getCameraPosition().target);
			}
		});
	}

	//Center MARKER on MAP
	public void setMarker(){

		// Needs cursorPlaces positioned on a row and mMarker created by onMapReady.
		selID = cursorPlaces.getInt(0);

		//IF Current Location -1 most likely
		if (cursorPlaces.getInt(0)==-1) {
			// A row id of -1 uses the device fix; with no fix yet mLocation keeps its previous
			// value.
			if (currentLocation!=null) mLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		}
		// DEFAULT
		else {
			// The "0" prefix lets an empty value parse as 0 and commas become decimal points, e.g.
			// "37,95" becomes "037.95", i.e. 37.95.
			float lat = Float.valueOf("0" + cursorPlaces.getString(cursorPlaces.getColumnIndex("LAT")).replace(",", "."));
			float lng = Float.valueOf("0" + cursorPlaces.getString(cursorPlaces.getColumnIndex("LNG")).replace(",", "."));
			// Any latitude not above 0, including an empty value, shows a toast and leaves the
			// marker at its previous location.
			if (lat>0) mLocation = new LatLng(lat, lng);
			else Toast.makeText(getContext(),"Άγνωστη Τοποθεσία",Toast.LENGTH_SHORT).show();
		}

		mMarker.setPosition(mLocation);
		mMarker.setAnchor(0.5f,0.8f);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocation, 18));
		int res =0;

		//For Interesting PINS
		if (selCategory!=4){
			// Outside category 4 the icon comes from the row's PARENT, which must lie from 1 to 3.
			res = categ_icons[cursorPlaces.getInt(cursorPlaces.getColumnIndex("PARENT"))];
			mMarker.setIcon(BitmapDescriptorFactory.fromResource(res));
		}
		else
		{
			//For Subcategory PINS
			mMarker.setIcon(BitmapDescriptorFactory.defaultMarker());
			// In category 4 the marker starts as the default pin and a SUBTYPE of "1" to "6" swaps
			// in the matching poi_icons drawable.
			for (int i=1;i<7;i++)
				if (cursorPlaces.getString(cursorPlaces.getColumnIndex("SUBTYPE"))!=null)
					if (cursorPlaces.getString(cursorPlaces.getColumnIndex("SUBTYPE")).equals(String.valueOf(i))){
						res =poi_icons[i];
						mMarker.setIcon(BitmapDescriptorFactory.fromResource(res));
					}
		}
	}
}
