/*
 * Backs the fragment's ListView with a list of contacts, each a name and phone, showing one row
 * per contact followed by an add row. Contacts persist as one delimited string in the activity's
 * private preferences. loadPersons rebuilds the list from it, and savePersons writes it back after
 * changes. Only name and phone are saved, so every contact comes back enabled on each load.
 */
package gr.raltaren.ixsavel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RedButtonAdapter extends BaseAdapter {

    /**
     * loadPersons must run before getView or the add, toggle and delete methods, which all read
     * this list directly.
     */
    public ArrayList<Person> data;

    class Person {
        String name;
        String phone;
        /**
         * Chooses the checkbox icon in getView and decides whether sendSMS includes this phone; it
         * is not persisted.
         */
        Boolean enabled;
    }

    public void savePersons(Activity a) {
        SharedPreferences sharedPref = a.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String s ="";
        for (int i=0; i<data.size(); i++) {
            // Each entry ends with the record separator, so loading relies on neither separator
            // appearing inside a name or phone.
            s += data.get(i).name + "-@s!m@-" + data.get(i).phone + "-@s,m@-";
        }
        editor.putString("redbutton", s);
        editor.commit();
    }

    public void loadPersons(Activity a) {
        data = new ArrayList<>();
        SharedPreferences sharedPref = a.getPreferences(Context.MODE_PRIVATE);
        String s = sharedPref.getString("redbutton", "");
        String[] arr = s.split("-@s,m@-");
        for (int i=0; i<arr.length; i++) {
            String[] b = arr[i].split("-@s!m@-");
            // Pieces that do not split into exactly two fields are skipped, including the single
            // empty piece produced when nothing is stored.
            if (b.length == 2) addPerson(b[0], b[1]);
        }
    }

    /**
     * Neither saves nor refreshes the list; callers run savePersons and notifyDataSetChanged
     * themselves.
     */
    public void addPerson(String name, String phone) {
        Person p = new Person();
        p.name = name;
        p.phone = phone;
        p.enabled = true;
        data.add(p);
    }

    /**
     * Only the in-memory list changes here; the click handler in getView persists it afterwards.
     */
    public void delPerson(int i) {
        data.remove(i);
        notifyDataSetChanged();
    }

    /**
     * The change is not saved, so it lasts only until the next load.
     */
    public void togglePerson(int i) {
        data.get(i).enabled = !data.get(i).enabled;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row is added for the add entry, capped at five. With four contacts, rows 0 to
        // 3 are contacts and row 4 is the add row. With five or more, only the first five contacts
        // appear and there is no add row.
        int c = 1;
        if (data != null) c = data.size() +1;
        if (c > 5) c=5;
        return c;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        View row;

        // Positions past the last contact are the add row.
        if (i >= data.size()) {
            // A new row is inflated on every call, and the recycled view passed in is not reused.
            row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_redbutton_contact, null);
            String txt = "<big>Προσθέστε μια επαφή</big>";
            ((TextView) row.findViewById(R.id.title)).setText(Html.fromHtml(txt));
            ((ImageView) row.findViewById(R.id.img)).setImageResource(R.drawable.ic_control_point_white_24dp);
            row.findViewById(R.id.delButton).setVisibility(View.GONE);
        } else {
            row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_redbutton_contact, null);
            String txt = data.get(i).name + "<br><small>" + data.get(i).phone + "</small>";
            ((TextView) row.findViewById(R.id.title)).setText(Html.fromHtml(txt));
            ((ImageView) row.findViewById(R.id.img)).setImageResource(data.get(i).enabled ? R.drawable.ic_check_box_white_24dp : R.drawable.ic_check_box_outline_blank_white_24dp);

            row.findViewById(R.id.delButton).setVisibility(View.VISIBLE);
            // A focusable button inside a row would take clicks away from the ListView's item
            // click listener.
            row.findViewById(R.id.delButton).setFocusable(false);
            row.findViewById(R.id.delButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // i is the position captured when this row was built; the refresh rebuilds
                    // every row with current positions.
                    delPerson(i);
                    // Assumes the button's context is the hosting Activity.
                    savePersons((Activity)view.getContext());
                }
            });
        }

        return row;
    }
}
