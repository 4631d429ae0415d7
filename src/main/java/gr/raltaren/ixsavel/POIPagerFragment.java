/*
 * Shows one pager page for a category or place row that POIPagerAdapter filled in through the
 * public fields. gType picks the layout. A place shows its HTML title, a sublist button and call,
 * email and navigation buttons for whichever values it has. A category shows a banner image chosen
 * by its id. Button actions go through the parent MapPOIsFragment and the hosting MainActivity, so
 * the fragment relies on being placed under those two classes.
 */
package gr.raltaren.ixsavel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

public class POIPagerFragment extends Fragment {
    public int gID;
    /**
     * gTitle may hold HTML markup built by the adapter; the other strings come straight from
     * cursor columns and may be null.
     */
    public String gTitle, gPhone, gEmail, gType, gSubtype;
    public String gName, latlng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        int layout = R.layout.item_poicategory;
        // A non-null gType marks a place, the same test the adapter used to build the HTML title.
        if(gType!=null) layout = R.layout.item_poiplace;
        View view = inflater.inflate(layout, parent, false); 

        TextView tv = view.findViewById(R.id.title);
        // fromHtml renders the adapter's markup; plain category titles pass through unchanged.
        if (gTitle != null) 
            tv.setText(Html.fromHtml(gTitle));

        if(gType!=null) {
            // The sublist button shows only for the subtype "ΟΜΟΣΠΟΝΔΙΑ".
            int visible = "ΟΜΟΣΠΟΝΔΙΑ".equals(gSubtype) ? View.VISIBLE : View.GONE;
            ImageView v1 = view.findViewById(R.id.imageButton4);
            v1.setVisibility(visible);
            v1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MapPOIsFragment f = (MapPOIsFragment) getParentFragment();
                    // The cast requires the parent to be MapPOIsFragment.
                    f.openSublist();
                }
            });

            // The threshold here is more than 2 characters, while the adapter puts a phone or
            // email in the title only above 5, so a 4-character phone gets a call button but no
            // title text.
            if(gPhone!=null && gPhone.length()>2) setPhone(gPhone, gSubtype+" "+gName, view);
            if(gEmail!=null && gEmail.length()>2) setEmail(gEmail, view);
            if(latlng!=null && latlng.length()>2) setNavi(latlng, view);
        } else {
            
            ImageView imv = view.findViewById(R.id.imageView);
            // Only ids 1 to 4 and -2 have a banner, e.g. gID 1 uses banner5 and -2 uses banner1;
            // any other id keeps -1 and nothing is loaded.
            int resID=-1;
            if (gID == 1) resID = R.drawable.banner5;
            if (gID == 2) resID = R.drawable.banner2;
            if (gID == 3) resID = R.drawable.banner3;
            if (gID == 4) resID = R.drawable.banner4;
            if (gID == -2) resID = R.drawable.banner1;
            // fit() makes Picasso wait for the ImageView's measured size and scale the image to
            // it.
            if(resID>0) Picasso.get().load(resID).fit().into(imv);
            // Only id -3 hides the image view; other ids show it even when no banner was loaded.
            imv.setVisibility(gID==-3 ? View.GONE : View.VISIBLE);
        }

        return view;
    }

    /**
     * Each set* method makes its button visible and binds its action; buttons for absent values
     * keep their layout visibility.
     */
    public void setPhone(final String phone, final String name, View v){
        View b = v.findViewById(R.id.imageButton1);
        b.setVisibility(View.VISIBLE); 
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                // The call goes through MainActivity.callPhone with a warning title, a
                // "name\nΤηλ:phone" message and the number.
                activity.callPhone("Προσοχή, θα πραγματοποιήσετε κλήση!",
                        name+"\nΤηλ:"+phone, phone);
            }
        });
    }

    public void setEmail(final String adr, View v){
        View b = v.findViewById(R.id.imageButton2);
        b.setVisibility(View.VISIBLE); 
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                // addresses.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+adr));
                try {
                    startActivity(Intent.createChooser(i, "Send email..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * ll is expected in the "lat,lng" form that the adapter builds from LAT and LNG.
     */
    public void setNavi(final String ll, View v){
        View b = v.findViewById(R.id.imageButton3);
        b.setVisibility(View.VISIBLE); 
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens turn-by-turn navigation to "lat,lng"; with no app for it, a toast is shown.
                String uri = "google.navigation:q="+ll;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no navigation apps installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
