package gr.raltaren.ixsavel;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base of every page that MainActivity.loadPage shows. loadPage hides main_frame; once the page's
 * view is up it fades back in, and then fragmentLoadCompleted runs.
 */
public class ParentFragment extends Fragment {
    /**
     * Not set in this class; createView's listeners and complete read it, so it must be set before
     * the page is used.
     */
    public MainActivity activity;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Brings main_frame back to full alpha over 300 ms, after loadPage has hidden it.
        getActivity().findViewById(R.id.main_frame).animate().alpha(1).setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The page may have been swapped out while the frame faded in.
                        if (getView() != null) fragmentLoadCompleted();
                    }
                });
    }

    /**
     * Runs once the page is shown; pages override it to start work that needs the visible view.
     */
    public void fragmentLoadCompleted() {
    }
}
