/*
 * Checks that storing a turtledove key shows menu entries 2 and 3, and that both open pages hosted
 * on one cached Flutter engine. The test reads the engine's navigation routes and the calls sent
 * on the key channel. It then drives the back-button channel from the Dart side to see which part
 * of the app handles back.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;

import java.util.List;

public class FlutterPagesTest extends AppTest {

    @Test
    public void turtledoveKeyShowsFlutterPagesWithBackMode() {
        storeKey("turtledoveKey", "TD-555");
        start();
        assertEquals(View.VISIBLE, menuEntry(2).getVisibility());
        assertEquals(View.VISIBLE, menuEntry(3).getVisibility());
        // These lists are taken once and read after every later action, so the asserts treat them
        // as live records of routes pushed and calls sent.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("ixsavel_engine_id");
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        List<String> routes = engine.getNavigationChannel().getRoutes();
        List<MethodCall> keys = messenger.sentCalls("ixsavel.gr/turtleDoveKey");

        tapMenu(3);
        assertTrue(page() instanceof DoglistFragment);
        assertEquals("/doglist", routes.get(routes.size() - 1));
        assertEquals("TD-555", keys.get(keys.size() - 1).method);
        Fragment ff = page().getChildFragmentManager().getFragments().get(0);
        assertEquals("ixsavel_engine_id", ((FlutterFragment) ff).getCachedEngineId());

        // With back mode "on", the left button pops one Flutter route. With "off", back opens the
        // drawer and the route depth stays one lower.
        int depth = routes.size();
        messenger.sendFromDart("ixsavel.gr/backButton", "on", null);
        activity.findViewById(R.id.leftbutton).performClick();
        assertEquals(depth - 1, routes.size());

        messenger.sendFromDart("ixsavel.gr/backButton", "off", null);
        activity.onBackPressed();
        assertTrue(drawerOpen());
        assertEquals(depth - 1, routes.size());

        // Switching to the other page sends the key exactly once more, at index sent.
        int sent = keys.size();
        tapMenu(2);
        assertTrue(page() instanceof TurtledoveFragment);
        assertEquals("/turtledove", routes.get(routes.size() - 1));
        assertEquals(sent + 1, keys.size());
        assertEquals("TD-555", keys.get(sent).method);
    }
}
