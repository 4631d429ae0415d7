package gr.raltaren.ixsavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The page shown for an unknown menu index.
 */
public class EmptyFragment extends ParentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank view, so ParentFragment's fade-in and fragmentLoadCompleted still run for an
        // unknown index.
        return new View(inflater.getContext());
    }
}
