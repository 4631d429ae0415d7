/*
 * Keeps a logbook of map locations: saved locations show as markers, and one footer button steps
 * through a small state machine held in state. In state 0 the map is browsed; the button drops a
 * marker that follows the camera (state 1); confirming opens a grid of kinds (state 4); picking
 * one leads to an editable list of entries (state 3), which is saved through logbook_data before
 * going back to the map. Tapping a saved marker shows its entries read-only (state 2), and from
 * there the button opens them for editing. One LogbookEditAdapter is for viewing and one for
 * editing, and their date and lines are copied across on each switch. setState, loadMapFromList
 * and the listeners all use mMap and the adapters, which are set only in onMapReady.
 */
package gr.raltaren.ixsavel;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogbookFragment extends ParentFragment implements OnMapReadyCallback
{
    /**
     * Position of the location being created or shown; setState centres the camera on it in states
     * 2 and above.
     */
    private LatLng currentLL;
    private Marker currentMarker;
    /**
     * Row ids of the current location and of its date; 0 after a new position is confirmed, and
     * replaced by the ids that logbook_data.setData returns on save.
     */
    private long currentLocationID, currentDateID;

    private int state = 0; //0--> map, 1--> new pos, 2-->view entries, 3-->edit entries, 4-->choose kind
    private LogbookAdapter atlasAdapter;
    private LogbookEditAdapter viewAdapter, editAdapter;

    public GoogleMap mMap;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.fragment_logbook, container, false);
    }    

    /**
     * Applies every UI change for a state in one place, so callers only change state through here.
     * It needs mMap and currentMarker to exist, so it can only run after onMapReady.
     */
    public void setState(int p_state)
    {
        //show/hide UI
        state = p_state; 
        ((MainActivity)getActivity()).switchBackButton(state > 0);
        // The kind grid is shown only in state 4; the details panel in states 2, 3 and 4, with the
        // read-only list only in 2 and the edit list only in 3.
        getActivity().findViewById(R.id.gridview).setVisibility(state==4 ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.detailsOuter).setVisibility(state > 1 ? View.VISIBLE : View.GONE);

        getActivity().findViewById(R.id.detailsInner1).setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.detailsInner2).setVisibility(state == 3 ? View.VISIBLE : View.GONE);

        // State 4 matches none of the checks, so its footer title stays empty.
        String buttonTitle = "";
        if (state == 0) buttonTitle = "ΝΕΑ ΤΟΠΟΘΕΣΙΑ";
        if (state == 1) buttonTitle = "ΕΠΙΒΕΒΑΙΩΣΗ";
        if (state == 2) buttonTitle = "ΜΕΤΑΒΟΛΗ";
        if (state == 3) buttonTitle = "ΑΠΟΘΗΚΕΥΣΗ";
        ((TextView)getActivity().findViewById(R.id.footerButton1_txt)).setText(buttonTitle);

        currentMarker.setVisible(state > 0);

        // Gestures, map controls and the type and search buttons are active only in states 0 and
        // 1, so the map stays fixed while entries are viewed or edited.
        mMap.getUiSettings().setAllGesturesEnabled(state < 2);
        mMap.getUiSettings().setRotateGesturesEnabled(state < 2);
        mMap.getUiSettings().setMyLocationButtonEnabled(state < 2);
        mMap.getUiSettings().setCompassEnabled(state < 2);
        getActivity().findViewById(R.id.map_type).setVisibility(state < 2 ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.map_search).setVisibility(state < 2 ? View.VISIBLE : View.GONE);

        // The bottom padding leaves only an upper strip of the map as its usable area: with a map
        // 1200 px high and a dimension of 400 px, the padding is 800 px, and the camera centres
        // currentLL in the top 400 px above the details panel.
        int yPadding = state < 2 ? 0 : (getActivity().findViewById(R.id.map).getHeight() - getResources().getDimensionPixelSize(R.dimen.artemis_upper_map));
        mMap.setPadding(0, 0, 0, yPadding);
        if (yPadding > 0)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLL, 10));

        // Going back to state 0 redraws the saved markers as clickable, which also brings in a
        // location saved in state 3.
        if (state == 0)
            loadMapFromList(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity)getActivity()).displayHelp(3);
        LogbookUpdater.update(getActivity());
    }

    /**
     * Asks for the map asynchronously; onMapReady receives it later and does all the setup that
     * needs it.
     */
    public void fragmentLoadCompleted()
    {
        super.fragmentLoadCompleted();

        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Returns true when the press was handled. Each press goes back one state, except that state 1
     * is skipped: from 2 the target is 1, which becomes 0; from 3 it goes to 2, and from 4 to 3.
     */
    public boolean backPressed()
    {
        if (state > 0) 
        {
            int target_state = state-1;
            if (target_state == 1) target_state = 0;
            setState(target_state); 
            return true;
        } 
        else
            return false;
    }

    public void onMapReady(GoogleMap googleMap) 
    {
        mMap = googleMap;

        MapStyleOptions mapStyle = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle);
        mMap.setMapStyle(mapStyle);

        // The saved map type is stored by the map type button below, so the last choice comes back
        // on the next start.
        int mapType = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMapType(mapType); //1 = normal, 2 = satellite

        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        getActivity().findViewById(R.id.footerButton1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // state as it was when clicked; setState below must not trigger the next step
                int vState = state;
                if (vState == 0)
                {
                    // Redraws saved locations faded and untagged, so tapping them cannot open a
                    // saved location while a new one is being placed.
                    mMap.clear();
                    loadMapFromList(false);
                    // The new marker starts at the camera centre; the camera move listener keeps
                    // it there while the state is 1.
                    currentMarker = mMap.addMarker(new MarkerOptions().position(mMap.getCameraPosition().target));
                    currentMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.p4));
                    currentMarker.setAnchor(0.5f, 0.8f);
                    setState(1);
                }
                if (vState == 1)
                {
                    // Confirming starts a new entry: both adapters are emptied, the date is set to
                    // today as dd/MM/yyyy, and both ids are reset to 0 before the kind grid is
                    // shown.
                    currentLL = mMap.getCameraPosition().target;
                    editAdapter.data.clear();
                    viewAdapter.data.clear();
                    editAdapter.hdate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                    viewAdapter.hdate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                    editAdapter.notifyDataSetChanged();
                    viewAdapter.notifyDataSetChanged();
                    currentLocationID = 0;
                    currentDateID = 0;
                    setState(4);
                }
                if (vState == 2)
                {
                    // The edit adapter receives a copy of what the view adapter shows, so leaving
                    // state 3 with Back leaves the view list as it was.
                    editAdapter.hdate = viewAdapter.hdate;
                    editAdapter.loadData(viewAdapter.data);
                    setState(3);
                }
                if (vState == 3)
                {
                    // The view list is updated before saving, so the read-only panel matches what
                    // was just stored.
                    viewAdapter.hdate = editAdapter.hdate;
                    viewAdapter.loadData(editAdapter.data);
                    // setData receives the current ids and returns the location id at index 0 and
                    // the date id at index 1, which are kept for the next save.
                    long ids[] = logbook_data.setData(getActivity(), currentLocationID, currentLL, currentDateID, editAdapter.hdate, editAdapter.data);
                    currentLocationID = ids[0];
                    currentDateID = ids[1];
                    setState(0);
                }
            }
        });

        GridView gridview = getView().findViewById(R.id.gridview);
        gridview.setAdapter(atlasAdapter = new LogbookAdapter());
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
                // Adds the chosen kind, by the grid item's id, to the edit list and then moves to
                // editing.
                editAdapter.addKind((int)id, 1);
                editAdapter.notifyDataSetChanged();
                setState(3);
            }
        });

        ListView lv = getView().findViewById(R.id.detailsEditList);
        editAdapter = new LogbookEditAdapter(); editAdapter.data = new ArrayList<>();
        lv.setAdapter(editAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
                // Row 0 opens the date picker, and the row right after the last data row, at
                // data.size()+1, reopens the kind grid to add another kind.
                if (position == 0) showDatePicker();
                if (position == editAdapter.data.size()+1) setState(4);
            }
        });
        lv.setOnTouchListener(new ListView.OnTouchListener() 
        {
            public boolean onTouch(View v, MotionEvent event) 
            {
              return false;
            }
        });

        ListView lv2 = getView().findViewById(R.id.detailsViewList);
        // The view adapter is marked readonly; the edit adapter has no such flag.
        viewAdapter = new LogbookEditAdapter(); viewAdapter.data = new ArrayList<>(); viewAdapter.readonly = true;
        lv2.setAdapter(viewAdapter);

        getView().findViewById(R.id.map_type).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Steps through the map types in order, wrapping from hybrid back to normal: with
                // the constants 1 to 4, type 4 becomes 5, which is above hybrid, so it goes back
                // to 1. Type 0, no map, is never chosen.
                int type = mMap.getMapType();
                type++;
                if (type > GoogleMap.MAP_TYPE_HYBRID) type = GoogleMap.MAP_TYPE_NORMAL;

                SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("mapType", type);
                editor.commit();

                mMap.setMapType(type);
            }
        });
        getView().findViewById(R.id.map_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Places is initialised once, on first use, with the app's maps key from
                // resources.
                if (!Places.isInitialized())
                    Places.initialize(getActivity().getApplicationContext(), getString(R.string.google_maps_key), Locale.getDefault());

                // Set the fields to specify which types of place data to
                // return after the user has made a selection.
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).setCountry("gr").build(getActivity());
                // Request code 401 is what onActivityResult checks to recognise the place picked
                // here.
                startActivityForResult(intent, 401);
            }
        });

        LatLng ath = new LatLng(38.0, 23.7);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ath, 7));

        // The my-location layer is enabled only when fine or coarse location is already granted;
        // otherwise only fine location is requested here.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MainActivity.PERM_ACCESS_FINE_LOCATION);
        else
            mMap.setMyLocationEnabled(true); //shows small blue thingy

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() 
        {
            @Override
            public void onCameraMove() 
            {
                if (state == 1)
                    currentMarker.setPosition(mMap.getCameraPosition().target);
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
        {
            public boolean onMarkerClick(final Marker marker)
            {
                // Only tagged markers, those drawn clickable in state 0, open a location. Its
                // first date row gives the date id and hdate, or 0 and an empty date when the
                // location has no dates, and that date's lines fill the read-only list.
                if (marker.getTag() != null && state == 0)
                {
                    currentMarker = marker;
                    currentLocationID = (int)marker.getTag();
                    Cursor c = logbook_data.getDates(currentLocationID);
                    currentDateID = c.moveToFirst() ? c.getInt(c.getColumnIndex("ID")) : 0;
                    viewAdapter.hdate = c.moveToFirst() ? c.getString(c.getColumnIndex("HDATE")) : "";
                    c.close();

                    currentLL = marker.getPosition();
                    viewAdapter.data = logbook_data.getLines(currentDateID);
                    viewAdapter.notifyDataSetChanged();
                    setState(2);
                }
                // In state 1, tapping an untagged marker, either the new one or a faded saved one,
                // works like pressing the confirm button.
                if (marker.getTag() == null && state == 1)
                    getActivity().findViewById(R.id.footerButton1).performClick();

                // Returning false lets the map also run its default marker-click handling.
                return false;
            }
        });

        loadMapFromList(true);
    }

    /**
     * Clears the map first, so reloading does not duplicate markers, and then adds one marker per
     * stored location.
     */
    public void loadMapFromList(boolean clickable)
    {
        mMap.clear();

        Cursor c = logbook_data.getLocations(getActivity());
        for (int i = 0; c.moveToNext(); i++) 
        {
            LatLng position = new LatLng(c.getFloat(c.getColumnIndex("LAT")), c.getFloat(c.getColumnIndex("LNG")));
            Marker mark = mMap.addMarker(new MarkerOptions().position(position));
                   if (clickable) //only clickable markers carry their location ID
                       mark.setTag(c.getInt(c.getColumnIndex("ID")));
                   mark.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.p4));
                   mark.setAnchor(0.5f, 0.8f);
                   mark.setAlpha(clickable ? 1.0f : 0.5f);
        }
        c.close();
    }

    /**
     * Works only while editing. It starts the picker at the stored date, or today when hdate is
     * not 10 characters long.
     */
    public void showDatePicker()
    {
        if (state != 3) return;

        int year, month, day;
        if (editAdapter.hdate.length() == 10) //hdate is a string like dd/MM/yyyy, but we need numbers
        {
            // Fixed positions in dd/MM/yyyy: day at 0 to 2, month at 3 to 5, year from 6. A month
            // of 03 becomes index 2 for the dialog.
            year = Integer.parseInt(editAdapter.hdate.substring(6));
            month = Integer.parseInt(editAdapter.hdate.substring(3, 5))-1; //in DatePickerDialog January is 0
            day = Integer.parseInt(editAdapter.hdate.substring(0, 2));
        }
        else //no date selected, use current
        {
            Calendar now = Calendar.getInstance();
            year = now.get(Calendar.YEAR);
            month = now.get(Calendar.MONTH);
            day = now.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog dlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() 
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
                {
                    // The listener does the reverse: month index 2 becomes 3 and day 5 becomes 05,
                    // giving "05/03/" followed by the year, the same format the parser above
                    // reads.
                    monthOfYear++; 
                    editAdapter.hdate = (dayOfMonth<10 ? "0" : "") + dayOfMonth + "/" + (monthOfYear>=10 ? "" : "0") + monthOfYear + "/" + year;
                    editAdapter.notifyDataSetChanged();
                }
            }, year, month, day);
        dlg.show();
    }    

    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed search changes nothing; a picked place brings the camera to it at
        // zoom 13.
        if (requestCode == 401 && resultCode == Activity.RESULT_OK) 
        {
            Place place = Autocomplete.getPlaceFromIntent(data);
            LatLng loc = place.getLatLng();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 13));
        }
    }
}
