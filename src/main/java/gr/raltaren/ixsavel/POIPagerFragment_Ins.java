/*
 * Provides the form for adding or editing one of the user's own points on the shared map marker.
 * Six type buttons set selType and restyle the marker. The save button either reads a Google Maps
 * link typed into the title, moves the camera and marker there and saves nothing, or stores the
 * title, type and current marker position through poi_data.addMyPOI and asks the parent
 * MapPOIsFragment to reopen its list. The adapter sets gID, mMarker, mMap and, when editing,
 * gTitle and selType before the view is created.
 */
package gr.raltaren.ixsavel;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.textfield.TextInputEditText;

public class POIPagerFragment_Ins extends Fragment {

    /**
     * 0 for a new point, or the existing row id when editing.
     */
    public int gID;
    public CharSequence gTitle;

    public Marker mMarker;
    public GoogleMap mMap;
    /**
     * Type as a digit string "1" to "6", or null until a button is pressed unless the adapter
     * preset it.
     */
    public String selType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.item_poinew, parent, false); 

        // Only edits come with a title to prefill.
        if(gTitle!=null){
            TextInputEditText txt = view.findViewById (R.id.addpoi_title);
            txt.setText(gTitle);
        } 

        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is an Integer, so toString gives selType, e.g. "4" for button 4, and the
                // cast gives the poi_icons index.
                selType=v.getTag().toString();
                int res = MapPOIsFragment.poi_icons[(int) v.getTag()];
                mMarker.setIcon(BitmapDescriptorFactory.fromResource(res));
                mMarker.setAnchor(0.5f, 0.8f);
            }
        };

        Log.e("socrates","Set mMarker");

        // Tags 1 to 6 match the poi_icons indices and the type digits that POIPagerFragment_My
        // checks.
        view.findViewById(R.id.addpoi_button1).setTag(1);
        view.findViewById(R.id.addpoi_button2).setTag(2);
        view.findViewById(R.id.addpoi_button3).setTag(3);
        view.findViewById(R.id.addpoi_button4).setTag(4);
        view.findViewById(R.id.addpoi_button5).setTag(5);
        view.findViewById(R.id.addpoi_button6).setTag(6);
        view.findViewById(R.id.addpoi_button1).setOnClickListener(cl);
        view.findViewById(R.id.addpoi_button2).setOnClickListener(cl);
        view.findViewById(R.id.addpoi_button3).setOnClickListener(cl);
        view.findViewById(R.id.addpoi_button4).setOnClickListener(cl);
        view.findViewById(R.id.addpoi_button5).setOnClickListener(cl);
        view.findViewById(R.id.addpoi_button6).setOnClickListener(cl);

        view.findViewById(R.id.savebutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is hidden only when some view holds focus.
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                String title = ((EditText) getView().findViewById(R.id.addpoi_title)).getText().toString();
                Boolean isMagicTitle = false;

                if(title.contains("maps.google.com")){
                                       // tries to extract maps link
                    String[] lls = title.split("q=");
                    if(lls.length==2) lls = lls[1].split("&")[0].split(",");
                    if(lls.length==2){
                        LatLng ll = new LatLng(Double.parseDouble(lls[0]), Double.parseDouble(lls[1]));
                        
                        // Zoom 18 centres closely on the parsed point, and the title field is
                        // cleared so the user can type a real name and save again.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 18));
                        mMarker.setPosition(ll);
                        ((EditText) getView().findViewById(R.id.addpoi_title)).setText("");
                        isMagicTitle = true;
                    }
                }

                if(!isMagicTitle) {
                    // Saves wherever the marker currently sits, which may be where a pasted link
                    // moved it on an earlier save.
                    LatLng ll = mMarker.getPosition();
                    poi_data.addMyPOI(getActivity(), gID, selType, title, ll.latitude, ll.longitude);
                    MapPOIsFragment f = (MapPOIsFragment) getParentFragment();
                    // The parent reloads its list after the point is stored.
                    f.openList(); 
                }
            }
        });


        return view;
    }
}
