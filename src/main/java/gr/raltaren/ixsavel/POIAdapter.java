/*
 * Lists rows from a Cursor and picks a layout per row from its first column and its PARENT column.
 * A first-column value of -1 gives an "add" row. PARENT 4 gives a personal-point row with an
 * optional subtype image. Any other row gets the standard layout, which adds a city and a call
 * button when PARENT is below -100. Each method moves the shared cursor to its position before
 * reading, so the cursor's position is whatever the last call left. The cursor must provide the
 * PARENT, TITLE, SUBTYPE and CITY columns.
 */
package gr.raltaren.ixsavel;

import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class POIAdapter extends BaseAdapter {
    /**
     * Assigned from outside; while it is null the list is empty.
     */
    public Cursor data;

    @Override
    public int getCount() {
        if (data == null) return 0;
        return data.getCount();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        data.moveToPosition(i);
        // The row id is the value of the first column.
        return data.getInt(0);
    }

    @Override
    public int getItemViewType(int position) {
        data.moveToPosition(position);
        // Type 1 is the add row, type 3 a row with PARENT below -100, and type 2 everything else,
        // including PARENT 4 rows.
        if (data.getInt(0)==-1) return 1;
        if (data.getInt(data.getColumnIndex("PARENT")) < -100) return 3;
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        data.moveToPosition(i);

        if (data.getInt(0)==-1) {
            return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_poiadd, null);
        }
        if (data.getInt(data.getColumnIndex("PARENT")) == 4) {
            View myView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_poimy, null);
            // Alternating shades stripe odd and even rows.
            if (i % 2 == 1) myView.setBackgroundColor(Color.parseColor("#3e3e3e"));
            else myView.setBackgroundColor(Color.parseColor("#2e2e2e"));

            ((TextView) myView.findViewById(R.id.title)).setText(data.getString(data.getColumnIndex("TITLE")));
            ((TextView) myView.findViewById(R.id.title)).setTextColor(Color.WHITE);

            String gSubtype = data.getString(data.getColumnIndex("SUBTYPE"));
            if (gSubtype == null) gSubtype="";
            int res=0;
            // Subtypes "1" to "6" select MapPOIsFragment.poi_buttons at that index, e.g. "3" gives
            // poi_buttons[3]; any other value leaves res at 0 and hides the image.
            for (int j=1;j<7;j++) if (gSubtype.equals(String.valueOf(j))) res=MapPOIsFragment.poi_buttons[j];
            if (res==0) myView.findViewById(R.id.img).setVisibility(View.GONE);
            else {
                ((ImageView)myView.findViewById(R.id.img)).setImageResource(res);
                myView.findViewById(R.id.img).setVisibility(View.VISIBLE);
            }
            // Rows in this layout never show the delete button.
            myView.findViewById(R.id.delButton).setVisibility(View.GONE);
            return myView;
        }

        // Only this layout reuses the recycled view; a recycled add or PARENT 4 row lacks the call
        // button, so a new row is inflated in its place.
        View row = view;
        if (row == null || row.findViewById(R.id.buttonPhoneCall) == null)
            row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_poi, null);
        if (i % 2 == 1) row.setBackgroundColor(Color.parseColor("#3e3e3e"));
        else row.setBackgroundColor(Color.parseColor("#2e2e2e"));

        TextView rowtitle=row.findViewById(R.id.title);
        rowtitle.setTextColor(Color.WHITE);

        String gSubtype = data.getString(data.getColumnIndex("SUBTYPE"));
        if (gSubtype == null) gSubtype="";
        // Subtype is shown small above the title in large bold, as HTML rendered by Html.fromHtml.
        String txt = "<small>"+gSubtype+"</small><br><strong style=\"font-size:1.5em\">"+ data.getString(data.getColumnIndex("TITLE")) +"</strong>";
        // Only rows with PARENT below -100 show a city line and the call button; all others hide
        // the button, which matters when a row is reused.
        if (data.getInt(data.getColumnIndex("PARENT")) < -100 ) {
            txt += "<br>"+ data.getString(data.getColumnIndex("CITY"));
            row.findViewById(R.id.buttonPhoneCall).setVisibility(View.VISIBLE);
        }
        else row.findViewById(R.id.buttonPhoneCall).setVisibility(View.GONE);
        rowtitle.setText( Html.fromHtml(txt));
        return row;
    }
}
