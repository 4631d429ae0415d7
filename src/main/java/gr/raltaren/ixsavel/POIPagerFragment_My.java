/*
 * Builds the footer card for one of the user's own saved points, with its title, its type icon and
 * delete, edit, navigate and send buttons. Edit sets the adapter's editRow, tags the shared marker
 * with the id and calls notifyDataSetChanged; the adapter always rebuilds pages, so this point's
 * page comes back as the edit form. Navigate and send use the shared marker's current position,
 * not coordinates stored in the row.
 */
package gr.raltaren.ixsavel;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

public class POIPagerFragment_My extends Fragment {
    public int gID;
    public String gTitle, gSubtype;
    /**
     * Set by POIPagerAdapter.getItem and used only to switch this point into editing.
     */
    public POIPagerAdapter pagerAdapter;
    public Marker mMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.item_poimy_footer, parent, false); 

        TextView tv = view.findViewById(R.id.title);
        tv.setText(gTitle);

        // Subtypes "1" to "6" pick poi_buttons[i], e.g. "2" uses poi_buttons[2]; any other subtype
        // leaves res 0 and hides the image. The adapter turns a null subtype into an empty one
        // before this runs.
        int res = 0;
        for(int i=1;i<7;i++)
            if(gSubtype.equals(String.valueOf(i))){
                res = MapPOIsFragment.poi_buttons[i];
            }

        if (res==0)
            view.findViewById(R.id.img).setVisibility(View.GONE);
        else{
            ((ImageView) view.findViewById(R.id.img)).setImageResource(res);
            view.findViewById(R.id.img).setVisibility(View.VISIBLE);
        }     

        view.findViewById(R.id.delButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity(), R.style.IxsavelAlert)
                        .setTitle("Προσοχή!") 
                        .setMessage("Το σημείο θα διαγραφεί") 

                        .setPositiveButton("ΔΙΑΓΡΑΦΗ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes by row id, then the parent reloads its list.
                                poi_data.delMyPOI(getActivity(), gID);
                                MapPOIsFragment f = (MapPOIsFragment) getParentFragment();
                                f.openList(); 
                            }
                        })
                        .setNegativeButton("ΑΚΥΡΟ", new DialogInterface.OnClickListener() {
                            // Cancelling only closes the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();


            }
        });

        view.findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getItem compares editRow with the row id, so only this point turns into the form
                // when the pages are rebuilt.
                pagerAdapter.editRow = gID;
                mMarker.setTag(gID);
                pagerAdapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.navButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the marker's current position in the same "lat,lng" form that
                // POIPagerFragment sends.
                String uri = "google.navigation:q="+mMarker.getPosition().latitude+","+mMarker.getPosition().longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent); 
            }
        });

        view.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity(); 
                // Hands the marker position to MainActivity.sendLocation with the label "poi".
                activity.sendLocation(mMarker.getPosition(), "poi");
            }
        });

        return view;
    }
}
