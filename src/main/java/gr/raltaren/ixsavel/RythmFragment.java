/*
 * Shows the regulation text saved in the activity's private preferences. It is read once each time
 * the view is created, with a fixed message when nothing has been saved, so text saved later
 * appears only on the next visit to the page.
 */
package gr.raltaren.ixsavel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Page 8: the regulation text that DataUpdater.saveRythm keeps under the preference "rythm".
 */
public class RythmFragment extends ParentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rythm, container, false);
        String txt = getActivity().getPreferences(Context.MODE_PRIVATE).getString("rythm", "Η ρυθμιστική δεν έχει ληφθεί ακόμη.");
        ((TextView) v.findViewById(R.id.rythm_text)).setText(txt);
        return v;
    }
}
