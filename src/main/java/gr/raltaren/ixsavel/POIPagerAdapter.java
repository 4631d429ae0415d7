/*
 * Feeds a pager with one fragment per row of a cursor, choosing the fragment type from the row's
 * first column and its PARENT column. A row with id -1 gives the new-point form and -3 gives the
 * search page. PARENT 4 rows are the user's own points, and every other row is a category or place
 * card. lockedRow pins the pager to a single row, and editRow swaps one own point's card for the
 * edit form. The shared map and marker are handed to the fragments that move or restyle the
 * marker, and own-point cards get the adapter itself so they can set editRow and call
 * notifyDataSetChanged.
 */
package gr.raltaren.ixsavel;

import android.database.Cursor;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

public class POIPagerAdapter extends FragmentStatePagerAdapter{


    /**
     * Shared with the insert and own-point fragments, which change its icon, position and tag.
     */
    public Marker mMarker;
    public GoogleMap mMap;

    // Set this to active one single row
    public int lockedRow =-1;
    /**
     * Holds a row id, compared with cursor column 0 in getItem, not a pager position.
     */
    public int editRow =-1;

    /**
     * Column 0 is the row id; getItem also reads PARENT, SUBTYPE, TITLE, TYPE, ADDRESS, CITY,
     * ZIPCODE, PHONE, EMAIL, LAT and LNG by name.
     */
    public Cursor data;

    public POIPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // While a row is locked there is exactly one page, and getItem maps it to lockedRow.
        if(lockedRow>=0) return 1;
        return (data == null) ? 0 : data.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is discarded and rebuilt on notifyDataSetChanged, so new data, lockedRow or
        // editRow take effect at once.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int i) {
        data.moveToPosition((lockedRow<0) ? i : lockedRow);
        // gID 0 marks the form as a new point rather than an edit.
        if(data.getInt(0)==-1) {
            POIPagerFragment_Ins f = new POIPagerFragment_Ins();
            f.gID=0;
            f.mMarker = mMarker;
            f.mMap = mMap;
            return f;
        } else if(data.getInt(0)==-3) {
            return new POIPagerFragmentSearch();
        } else if (data.getInt(data.getColumnIndex("PARENT")) == 4){
            // Only the own point whose id equals editRow is shown as the form; the others show
            // their card.
            if(editRow != data.getInt(0)) {
                POIPagerFragment_My f = new POIPagerFragment_My();
                f.gSubtype = data.getString(data.getColumnIndex("SUBTYPE"));
                f.gID = data.getInt(0);
                f.pagerAdapter = this;
                f.mMarker = mMarker;
                if (f.gSubtype == null) f.gSubtype = "";
                f.gTitle = data.getString(data.getColumnIndex("TITLE"));
                return f;
            }else{
                // Item new marker
                POIPagerFragment_Ins f = new POIPagerFragment_Ins();
                f.mMarker = mMarker;
                f.mMap = mMap;
                f.selType = data.getString(data.getColumnIndex("SUBTYPE"));
                Log.e("socrates","Set subtype to "+f.selType);
                // A null or "0" subtype leaves the marker icon unchanged; otherwise the subtype is
                // an index into poi_icons, e.g. "3" uses poi_icons[3].
                if(f.selType!=null && !f.selType.equals("0")) {
                    int res = MapPOIsFragment.poi_icons[Integer.parseInt(f.selType)];
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(res));
                    mMarker.setAnchor(0.5f, 0.8f);
                }
                // Unlike the new-point form, this one keeps the row id.
                f.gID = data.getInt(0);
                f.gTitle = data.getString(data.getColumnIndex("TITLE"));
                return f;
            }
        }else {
            POIPagerFragment f = new POIPagerFragment();
            f.gType = data.getString(data.getColumnIndex("TYPE"));
            f.gSubtype = data.getString(data.getColumnIndex("SUBTYPE"));
            // Rows with no TYPE are shown as categories with a plain title; rows with a TYPE get
            // an HTML card.
            if(f.gType == null){
                f.gTitle = data.getString(data.getColumnIndex("TITLE"));
            }else{
                // Gives subtype, then the title in large bold, then "address - city zipcode" on a
                // small line.
                f.gTitle = "<small>"+data.getString(data.getColumnIndex("SUBTYPE"))+"</small>";
                f.gTitle += "<br><strong style=\"font-size:1.8em\">"+data.getString(data.getColumnIndex("TITLE"))+"</strong>";
                f.gTitle += "<br><small>"+data.getString(data.getColumnIndex("ADDRESS"));
                f.gTitle += " - "+data.getString(data.getColumnIndex("CITY"));
                f.gTitle += " "+data.getString(data.getColumnIndex("ZIPCODE"))+"<br>";

                f.gPhone = data.getString(data.getColumnIndex("PHONE"));
                f.gEmail = data.getString(data.getColumnIndex("EMAIL"));
                f.gName = data.getString(data.getColumnIndex("TITLE"));
                // Kept as "lat,lng" for the navigation button.
                f.latlng = data.getString(data.getColumnIndex("LAT"))+","+data.getString(data.getColumnIndex("LNG"));
                // Only a phone or email longer than 5 characters is shown.
                if(f.gPhone!=null && f.gPhone.length()>5) f.gTitle +=  "☎ "+f.gPhone;
                if(f.gEmail!=null && f.gEmail.length()>5) f.gTitle += "   ✉ "+f.gEmail;
                // Closes the small tag opened on the address line, which also wraps the phone and
                // email.
                f.gTitle += "</small>";
            }
            // For categories this id also selects the banner image.
            f.gID = data.getInt(0);

            return f;
        }
    }
}
