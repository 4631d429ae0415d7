package gr.raltaren.ixsavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.embedding.engine.FlutterEngineCache;

/**
 * Dog registry: the Flutter screen of the cached engine.
 */
public class DoglistFragment extends ParentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same cached engine and layout as TurtledoveFragment; only the route differs.
        return TurtledoveFragment.flutterView(this, inflater, container, "/doglist");
    }

    /**
     * While the Dart side has the back button on, back pops its route.
     */
    public boolean backPressed() {
        // With isBack false, back is not consumed here and the caller handles it.
        if (!MainActivity.isBack) return false;
        FlutterEngineCache.getInstance().get("ixsavel_engine_id").getNavigationChannel().popRoute();
        return true;
    }
}
