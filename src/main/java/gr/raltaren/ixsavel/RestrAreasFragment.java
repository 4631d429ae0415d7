/*
 * Shows a map with restricted areas, tracks the device location against them and raises an
 * on-screen banner and a tone when the area mode changes. When the map is ready, onMapReady
 * creates a RestrAreasLoader to draw areas and two RestrAreasChecker instances: one for the
 * location fix, tagged "current", and one for the camera centre, tagged "search". The results come
 * back through the public methods toggleRestrArea and infoRestrArea. Camera listeners keep
 * isUltraZoomEnabled in step with the zoom, which decides whether the three tappable infoboxes may
 * appear. A single AlertDialog is reused for every popup, so each caller sets its icon, title and
 * message before showing it.
 */
package gr.raltaren.ixsavel;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RestrAreasFragment extends ParentFragment implements OnMapReadyCallback {
    /**
     * Null until onMapReady assigns it; the click handlers and camera listeners that read it rely
     * on that callback having run.
     */
    public GoogleMap mMap;
    /**
     * Optional camera supplied from outside; when set, it overrides the default Athens view and
     * stops the first location fix from recentring the camera.
     */
    public CameraUpdate initCameraPosition;
    public RestrAreasLoader loader;
    private RestrAreasChecker checker;
    /**
     * Separate from checker so that a search around the camera centre and a check of the device
     * location use different instances; onDestroy aborts both.
     */
    private RestrAreasChecker infobox_checker;
    private Marker myLocationMarker;
    /**
     * While non-null, real location updates are ignored by the my-location listener.
     */
    private LatLng fakeLocation;
    Double nearestDist = 99999999.0;
    private ToneGenerator toneG;
    private AlertDialog infoalert;
    public RelativeLayout infoBox1, infoBox2, infoBox3;
    public TextView infoBoxTitle1, infoBoxTitle2, infoBoxTitle3;
    public ImageView infoBoxBadge1, infoBoxBadge2, infoBoxBadge3;
    /**
     * isUltraZoomEnabled is true when the camera zoom is above 13; infoboxes are only shown when
     * it is false and isInfoboxVisible is true.
     */
    public Boolean isUltraZoomEnabled, isInfoboxVisible;
    /**
     * Last mode passed to toggleRestrArea; 9 is the starting value, used to tell the first result
     * apart from a real change.
     */
    public int gRestrAreaMode;
    /**
     * Maps an area type letter, as found in MAP_TYPE or area.type, to its badge drawable.
     */
    public Map<String, Integer> areaModes;
    /**
     * Countdown driving the slide-in banner: 0 means hidden, and each 500 ms tick lowers it by one
     * until the banner slides out.
     */
    public int restrAreaAnimCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts in close-zoom mode so infoboxes stay off until the first camera-idle event
        // recomputes the flag from the real zoom.
        isUltraZoomEnabled = true;

        // One shared dialog; the empty OK listener just lets the button dismiss it.
        infoalert = new AlertDialog.Builder(getActivity(), R.style.IxsavelAlert)
                .setTitle("Info")
                .setMessage("-")
                .setIcon(R.drawable.area_g)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restr_areas, container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isInfoboxVisible = true;

        areaModes = new ArrayMap<>();
        areaModes.put("R", R.drawable.area_r);
        areaModes.put("W", R.drawable.area_w);
        areaModes.put("I", R.drawable.area_g);

        View.OnClickListener clickInfobox = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the area id stored by infoRestrArea when the box was filled.
                String id = view.getTag().toString();

                Cursor c = map_data.getArea(getActivity(), id);
                // Only the first row is read; the area is expected to resolve to one record.
                c.moveToFirst();
                String mapType = c.getString(c.getColumnIndex("MAP_TYPE"));
                infoalert.setIcon(areaModes.get(mapType));

                ArrayList<String> title = new ArrayList<>();
                // Text fields of two characters or fewer are treated as absent and left out; for
                // example a TYPE of "-" gives an empty title.
                if (c.getString(c.getColumnIndex("TYPE")).length() > 2) {
                    title.add(c.getString(c.getColumnIndex("TYPE")));
                }
                ArrayList<String> msg  = new ArrayList<>();
                if (c.getString(c.getColumnIndex("SUBTYPE")).length() > 2) {
                    msg.add(c.getString(c.getColumnIndex("SUBTYPE")));
                }
                if (c.getString(c.getColumnIndex("DESCR")).length() > 2) {
                    msg.add(c.getString(c.getColumnIndex("DESCR")));
                }
                // ACREAGE uses a lower limit than the other fields, so a two-digit value such as
                // "12" is still shown.
                if (c.getString(c.getColumnIndex("ACREAGE")).length() > 1) {
                    msg.add("Έκταση (τ.χλ.): " + c.getString(c.getColumnIndex("ACREAGE")));
                }
                if (c.getString(c.getColumnIndex("AUTHORITY")).length() > 2) {
                    msg.add("Δασική Αρχή: " + c.getString(c.getColumnIndex("AUTHORITY")));
                }
                if (c.getString(c.getColumnIndex("DURATION")).length() > 2) {
                    msg.add("Ημερομηνία Λήξης: " + c.getString(c.getColumnIndex("DURATION")));
                }
                c.close();

                // Title parts are joined by single newlines and message parts by blank lines, so
                // each field appears as its own paragraph.
                infoalert.setTitle(TextUtils.join("\n", title));
                infoalert.setMessage(TextUtils.join("\n\n", msg));
                infoalert.show();
            }
        };

        infoBox1 = view.findViewById(R.id.infobox1);
        infoBoxTitle1 = infoBox1.findViewById(R.id.infobox_title);
        infoBoxBadge1 = infoBox1.findViewById(R.id.map_centerbadge);

        infoBox2 = view.findViewById(R.id.infobox2);
        infoBoxTitle2 = infoBox2.findViewById(R.id.infobox_title);
        infoBoxBadge2 = infoBox2.findViewById(R.id.map_centerbadge);

        infoBox3 = view.findViewById(R.id.infobox3);
        infoBoxTitle3 = infoBox3.findViewById(R.id.infobox_title);
        infoBoxBadge3 = infoBox3.findViewById(R.id.map_centerbadge);

        infoBox1.setOnClickListener(clickInfobox);
        infoBox2.setOnClickListener(clickInfobox);
        infoBox3.setOnClickListener(clickInfobox);

        RelativeLayout disclaimer = view.findViewById(R.id.disclaimer);
        disclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoalert.setIcon(R.drawable.area_w);
                infoalert.setTitle("ΠΡΟΣΟΧΗ");
                infoalert.setMessage(getResources().getString(R.string.map_warning));
                infoalert.show();
            }
        });

        // sounds
        gRestrAreaMode = 9;
        // Notification stream at full volume; the generator is released in onDestroy.
        toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        ((MainActivity) getActivity()).displayHelp(0);

        // The terms box is skipped once "map_warning" has been stored as "ok".
        if (getActivity().getPreferences(Context.MODE_PRIVATE).getString("map_warning", "").equals("ok"))
            view.findViewById(R.id.termsBox).setVisibility(View.GONE);
        view.findViewById(R.id.footerButton1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppCompatCheckBox mapWarning = getView().findViewById(R.id.footerCheckBox);

                        // The acceptance is saved only when the checkbox is ticked; an unticked
                        // dismissal hides the box now but it returns the next time the view is
                        // created.
                        if (mapWarning.isChecked()) {
                            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                            sharedPrefEditor.putString("map_warning", "ok");
                            sharedPrefEditor.commit();
                        }

                        getView().findViewById(R.id.termsBox).setVisibility(View.GONE);
                    }
                });

        view.findViewById(R.id.map_type).setOnClickListener(
    new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cycles through the Google Maps type constants, NORMAL 1, SATELLITE 2, TERRAIN 3,
            // HYBRID 4, wrapping from 4 back to 1, and saves the choice so onMapReady restores it.
            int type = mMap.getMapType();
            type += 1;
            if (type > GoogleMap.MAP_TYPE_HYBRID) {
                type = GoogleMap.MAP_TYPE_NORMAL;
            }

            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putInt("mapType", type);
            sharedPrefEditor.commit();

            mMap.setMapType(type);

        }
    });

        view.findViewById(R.id.map_info).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Infoboxes are only available at zoom 13 or less, so at close zoom the
                        // button shows a warning instead of toggling them.
                        if (isUltraZoomEnabled) {
                            // force user to switch from close zoom to far zoom
                            infoalert.setIcon(R.drawable.area_w);
                            infoalert.setTitle("ΠΡΟΣΟΧΗ");
                            infoalert.setMessage(getResources().getString(R.string.info_warning));
                            infoalert.show();

                        } else {
                            // display/hide details
                            isInfoboxVisible = !isInfoboxVisible;
                            setInfoboxVisible();

                        }

                    }
                });

        view.findViewById(R.id.ultrazoom).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Switches between the two zoom bands: from close zoom back to 13, which
                        // is exactly the threshold and counts as far zoom, otherwise in to 18.
                        mMap.animateCamera(CameraUpdateFactory.zoomTo(isUltraZoomEnabled ? 13 : 18));

                    }
                });

        view.findViewById(R.id.map_search).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Places is initialised lazily on the first search, using the maps key and
                        // the device locale.
                        if (!Places.isInitialized()) {
                            Places.initialize(getActivity().getApplicationContext(), getString(R.string.google_maps_key), Locale.getDefault());
                        }

                        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                        // Only id, name and coordinates are requested, and predictions are limited
                        // to country code "gr".
                        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).setCountry("gr").build(getActivity());
                        // 401 is the request code matched in onActivityResult.
                        startActivityForResult(intent, 401);
                    }
                });


        view.findViewById(R.id.map_send).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the point at the centre of the camera, not the device location.
                        LatLng location = mMap.getCameraPosition().target;

                        activity.sendLocation(location, "restrAreas");
                    }
                });

        view.findViewById(R.id.area_img).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a hidden banner shows it. Tapping a visible one sets the counter
                        // to 1 so the next call hides it at once; the delayed tick still pending
                        // then finds 0 and returns.
                        if (restrAreaAnimCounter == 0) {
                            animateRestrArea(true);
                        } else {
                            restrAreaAnimCounter = 1;
                            animateRestrArea(false);
                        }
                    }
                });
    }

    /**
     * Updates the infobox state and the icons of the info and zoom buttons from isInfoboxVisible
     * and isUltraZoomEnabled. Called on every camera idle and when the info button toggles.
     */
    public void setInfoboxVisible() {
        int infoIcon;
        if (getView() == null) {
            return;
        }

        // Infoboxes are not filled here directly; a search is started at the camera centre and the
        // boxes are filled when infoRestrArea receives its result.
        if (isInfoboxVisible && !isUltraZoomEnabled) {
            getView().findViewById(R.id.map_centerindic).setVisibility(View.VISIBLE);
            infoIcon = R.drawable.ic_stop;

            infobox_checker.check(mMap.getCameraPosition().target, "search");

        } else {
            infoBox1.setVisibility(View.GONE);
            infoBox2.setVisibility(View.GONE);
            infoBox3.setVisibility(View.GONE);

            infoIcon = R.drawable.ic_info;
            // At close zoom the info button shows a separate icon, matching the warning it raises
            // when tapped.
            if (isUltraZoomEnabled) {
                infoIcon = R.drawable.ic_stop_02;

            }
        }
        ((ImageView) getView().findViewById(R.id.map_info)).setImageResource(infoIcon);

        ((ImageView) getView().findViewById(R.id.ultrazoom)).setImageResource(
                isUltraZoomEnabled? R.drawable.ic_ultrazoom02: R.drawable.ic_ultrazoom01);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        // Style comes from the raw mapstyle resource.
        MapStyleOptions mapStyle = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle);
        mMap.setMapStyle(mapStyle);

        // Loader and checkers need the map and this fragment, so they can only be built here and
        // are null until the map is ready.
        loader = new RestrAreasLoader(getActivity(), mMap);
        checker = new RestrAreasChecker(this);
        infobox_checker = new RestrAreasChecker(this);

        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        int preferredMapType = sharedPref.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMapType(preferredMapType);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        LatLng city = new LatLng(38, 23.7); // Athens
        // Default view at zoom 10, replaced right away if initCameraPosition was set.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(city, 10));
        if (this.initCameraPosition != null) {
            mMap.moveCamera(this.initCameraPosition);
        }
        // Zoom below 9 is blocked.
        mMap.setMinZoomPreference(9);

        // First load; the camera-idle listener reloads after each movement.
        loader.execute();

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Recomputes the zoom band from the final zoom, so zooming back out to 13 or less
                // clears close-zoom mode.
                isUltraZoomEnabled = mMap.getCameraPosition().zoom > 13;
                loader.execute();
                setInfoboxVisible();
            }
        });

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Infoboxes belong to the old camera centre, so they are hidden as soon as the
                // camera moves and only come back after the idle search.
                infoBox1.setVisibility(View.GONE);
                infoBox2.setVisibility(View.GONE);
                infoBox3.setVisibility(View.GONE);

                // Crossing above zoom 13 switches to close-zoom mode and reloads while the camera
                // is still moving instead of waiting for idle; switching back out is left to the
                // idle listener.
                if (mMap.getCameraPosition().zoom > 13 && !isUltraZoomEnabled) {
                    isUltraZoomEnabled = true;
                    loader.execute();
                }

            }
        });

        // Permission is requested only when neither fine nor coarse location is granted, and then
        // only the fine one is asked for.
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    MainActivity.PERM_ACCESS_FINE_LOCATION);
        } else {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (fakeLocation != null) {
                    return;
                }

                // Each real fix is passed to checkRestrArea, which moves the marker and runs the
                // location check.
                LatLng l = new LatLng(location.getLatitude(), location.getLongitude());
                checkRestrArea(l);

            }
        });

    }

    /**
     * The first fix creates the location marker, centred on its anchor, and centres the camera
     * unless a start position was given. Later fixes only move the marker. Every fix is then
     * checked with the "current" tag.
     */
    private void checkRestrArea(LatLng ll) {
        if (myLocationMarker != null) {
            myLocationMarker.setPosition(ll);
        } else {

            myLocationMarker = mMap.addMarker(new MarkerOptions()
                    .position(ll));
            myLocationMarker.setAnchor(0.5f, 0.5f);
            myLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_k));

            if (initCameraPosition == null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(ll));
            }
        }

        checker.check(ll, "current");
    }

    /**
     * Fills up to three infoboxes from the first three areas, in list order, when the mode is
     * above 0 and infoboxes are on. Boxes with no matching entry are not changed here; camera
     * movement and setInfoboxVisible hide them.
     */
    public void infoRestrArea(int restrAreaMode, ArrayList<RestrAreasChecker.area> areas) {
        if (restrAreaMode > 0 && isInfoboxVisible) {
            if (areas.size() > 0) {
                infoBox1.setTag(areas.get(0).id);
                infoBoxTitle1.setText(areas.get(0).title);
                // Inserts an alpha of 0xaa after the '#', so an area colour "#ff0000" becomes the
                // semi-transparent "#aaff0000".
                infoBoxTitle1.setBackgroundColor(Color.parseColor(areas.get(0).color.replace("#", "#aa")));
                infoBoxBadge1.setImageResource(areaModes.get(areas.get(0).type));

                infoBox1.setVisibility(View.VISIBLE);
            }
            if (areas.size() > 1) {
                infoBox2.setTag(areas.get(1).id);
                infoBoxTitle2.setText(areas.get(1).title);
                infoBoxTitle2.setBackgroundColor(Color.parseColor(areas.get(1).color.replace("#", "#aa")));
                infoBoxBadge2.setImageResource(areaModes.get(areas.get(1).type));

                infoBox2.setVisibility(View.VISIBLE);
            }
            if (areas.size() > 2) {
                infoBox3.setTag(areas.get(2).id);
                infoBoxTitle3.setText(areas.get(2).title);
                infoBoxTitle3.setBackgroundColor(Color.parseColor(areas.get(2).color.replace("#", "#aa")));
                infoBoxBadge3.setImageResource(areaModes.get(areas.get(2).type));

                infoBox3.setVisibility(View.VISIBLE);
            }

        } else {
            infoBox1.setVisibility(View.GONE);
            infoBox2.setVisibility(View.GONE);
            infoBox3.setVisibility(View.GONE);
        }

    }

    /**
     * Slides the banner in or out and fades the dim background to match. Showing sets the counter
     * to 11 and drops it to 10 right away. Each 500 ms tick lowers it by one, from 10 down to 1,
     * which takes 4.5 s. The tick that finds 1 reaches the hide animation at about 5 s and leaves
     * 0.
     */
    public void animateRestrArea(boolean vis) {
        // Repeated show calls while a countdown is running, and hide calls when already hidden,
        // change nothing.
        if (vis && restrAreaAnimCounter > 0) {
            return;
        }
        if (!vis && restrAreaAnimCounter == 0) {
            return;
        }

        if (vis) {
            restrAreaAnimCounter = 11; // show only for 5 seconds

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateRestrArea(false);
                }
            }, 500);
        }
        if (!vis) {
            // Intermediate ticks only count down and reschedule; they do not animate.
            if (restrAreaAnimCounter > 1) {
                restrAreaAnimCounter--;

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateRestrArea(false);
                    }
                }, 500);

                return;
            }
        }

        restrAreaAnimCounter--;

        // The counter is updated before this check, so a tick after the view is gone still ends
        // the countdown cleanly.
        if (this.getView() == null) {
            return;
        }
        RelativeLayout rel = this.getView().findViewById(R.id.area_inner);
        ImageButton img = this.getView().findViewById(R.id.area_img);

        // The hidden position moves the inner layout right by the view width minus 1.2 button
        // widths; the shown position is 0.
        float pos = this.getView().getWidth() - img.getWidth() * 1.2f;
        int fromColor = 0x00000000,
                toColor = 0xaa000000;
        if (vis) {
            pos = 0;
        } else {
            // XOR swap of the two colours, so hiding fades from 0xaa000000 to transparent while
            // showing fades the other way.
            fromColor ^= toColor;
            toColor ^= fromColor;
            fromColor ^= toColor;
        }

        ObjectAnimator animation1 = ObjectAnimator.ofFloat(rel, View.TRANSLATION_X, pos);
        animation1.setDuration(500);
        animation1.start();

        // Animates the parent of the inner layout through its backgroundColor property with an
        // ARGB evaluator, over the same 500 ms as the slide.
        ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(rel.getParent(),
                "backgroundColor",
                new ArgbEvaluator(),
                fromColor,
                toColor);
        backgroundColorAnimator.setDuration(500);
        backgroundColorAnimator.start();
    }

    /**
     * Updates the warning banner for the location check. Mode 0 is outside any area, 1 is green, 2
     * is a warning area and 3 is a restricted area, and areas supplies the titles shown.
     */
    public void toggleRestrArea(int restrAreaMode, ArrayList<RestrAreasChecker.area> areas) {
        if (getActivity() == null) {
            return;
        }

        if (this.getView() == null) {
            return;
        }

        // The banner slides in only when a mode above 0 differs from the previous one; for example
        // going from 2 to 3 animates, but 3 followed by 3 does not.
        if (restrAreaMode > 0 && gRestrAreaMode != restrAreaMode) {

            animateRestrArea(true);
        }

        ImageButton img = this.getView().findViewById(R.id.area_img);
        TextView warn = this.getView().findViewById(R.id.txt_warning);
        TextView msg = this.getView().findViewById(R.id.txt_msg);
        RelativeLayout rel = this.getView().findViewById(R.id.area_txt);

        int icon = R.drawable.icon_k;

        // The tone needs a mode of 2 or 3, a previous result (not the starting 9) and a change;
        // for example 1 then 2 beeps, while the first result being 3 does not.
        if (restrAreaMode > 1 && gRestrAreaMode != 9 && gRestrAreaMode != restrAreaMode) {
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        }

        // Stored before the views are updated, so the next call compares against this result.
        gRestrAreaMode = restrAreaMode;

        if (restrAreaMode == 0) { // outside of restricted area
            warn.setVisibility(View.GONE);
            msg.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
            rel.setVisibility(View.GONE);
        }

        String msg_details = "";
        // Area titles are joined with newlines and used only by modes 2 and 3.
        for (RestrAreasChecker.area arr : areas) {
            if (msg_details.length() > 0) msg_details += "\n";

            msg_details += arr.title;
        }

        if (restrAreaMode == 1) { // green
            warn.setVisibility(View.GONE);
            msg.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
            rel.setVisibility(View.GONE);
        }
        if (restrAreaMode == 2) { // warning area
            img.setImageResource(R.drawable.area_w);
            warn.setVisibility(View.VISIBLE);
            msg.setVisibility(View.VISIBLE);
            img.setVisibility(View.VISIBLE);
            // Warning text in orange for mode 2; mode 3 uses red and wraps the titles in a fixed
            // sentence.
            warn.setTextColor(Color.argb(0xff, 0xff, 0x7f, 0x00));
            rel.setVisibility(View.VISIBLE);
            msg.setText(msg_details);
        }
        if (restrAreaMode == 3) { // restricted area!
            img.setImageResource(R.drawable.area_r);
            warn.setVisibility(View.VISIBLE);
            msg.setVisibility(View.VISIBLE);
            img.setVisibility(View.VISIBLE);
            warn.setTextColor(Color.argb(0xff, 0xff, 0x00, 0x00));
            rel.setVisibility(View.VISIBLE);
            msg.setText("Βρίσκεστε εντός\nαπαγορευμένης περιοχής\n(" + msg_details + ")");
        }

        // The marker always gets the default icon_k here, whatever the mode.
        if (myLocationMarker != null) {
            myLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(icon));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for the search request is handled. The camera goes to zoom 13,
        // which counts as far zoom, so the idle search can fill the infoboxes for that place.
        if (requestCode == 401 && resultCode == Activity.RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);

            LatLng ll = place.getLatLng();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 13));
        }
    }

    @Override
    public void onDestroy() {
        // Each helper is checked for null because onMapReady, which creates the checkers and the
        // loader, may never have run.
        super.onDestroy();

        if (checker != null) {
            checker.abort();
        }
        if (infobox_checker != null) {
            infobox_checker.abort();
        }
        if (loader != null) {
            loader.abort();
        }
        if (toneG != null) {
            toneG.release();
        }

    }

}
