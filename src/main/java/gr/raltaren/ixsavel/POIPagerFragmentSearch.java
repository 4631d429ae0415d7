/*
 * Renders the search page: a search box bound to the static poi_data.searchQuery. Every submit or
 * keystroke stores the text there and asks the parent MapPOIsFragment to reload the search
 * results.
 */
package gr.raltaren.ixsavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

public class POIPagerFragmentSearch extends Fragment {

    public String latlng;
    public SearchView sv;

    public POIPagerFragmentSearch(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.item_poisearch, parent, false);
        sv= view.findViewById(R.id.searchview);
        sv.setIconifiedByDefault(false);
        sv.setIconified(false);
        sv.setQueryHint("Αναζήτηση");
        // Restores the stored query without submitting, so a rebuilt page keeps its text;
        // clearFocus keeps the keyboard from opening on its own.
        sv.setQuery(poi_data.searchQuery, false);
        sv.clearFocus();  
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String query) {
                poi_data.searchQuery = query;
                ((MapPOIsFragment) getParentFragment()).loadSearchPlaces(); 
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            public boolean onQueryTextChange(final String newText) {
                // Reloads on every change, including when the box is cleared.
                poi_data.searchQuery = newText;
                ((MapPOIsFragment) getParentFragment()).loadSearchPlaces(); 
                return false;
            }
        });
        return view;
    }
}
