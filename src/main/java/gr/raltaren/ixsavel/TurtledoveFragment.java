package gr.raltaren.ixsavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.FlutterEngineCache;

/**
 * Turtledove harvest: the Flutter screen of the cached engine.
 */
public class TurtledoveFragment extends ParentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return flutterView(this, inflater, container, "/turtledove");
    }

    /**
     * Shows the cached engine's UI in the page and asks it for the screen at route.
     */
    static View flutterView(ParentFragment page, LayoutInflater inflater, ViewGroup container, String route) {
        View v = inflater.inflate(R.layout.fragment_flutter, container, false);
        // The engine must already be in FlutterEngineCache under "ixsavel_engine_id", since this
        // page and the push below look it up by that id.
        FlutterFragment ff = FlutterFragment.withCachedEngine("ixsavel_engine_id").build();
        page.getChildFragmentManager().beginTransaction().add(R.id.flutter_container, ff).commit();
        // The route is pushed each time the view is created, so the shared engine shows this
        // page's screen whichever page used it last.
        FlutterEngineCache.getInstance().get("ixsavel_engine_id").getNavigationChannel().pushRoute(route);
        // Runs for every Flutter page, the dog list included.
        page.activity.setTurtleDoveKey("==");
        return v;
    }
}
