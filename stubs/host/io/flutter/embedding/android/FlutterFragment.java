// Stand-in for Flutter's FlutterFragment: no Flutter UI here; a plain view naming the cached engine's
// top route.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterFragment extends Fragment {
    private static final String ARG_ENGINE_ID = "cached_engine_id";

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(engineId);
    }

    public String getCachedEngineId() {
        return getArguments().getString(ARG_ENGINE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing cached engine only shows "/" here; the real fragment throws
        // IllegalStateException when the id is not in the cache.
        FlutterEngine engine = FlutterEngineCache.getInstance().get(getCachedEngineId());
        List<String> routes = engine == null ? null : engine.getNavigationChannel().getRoutes();
        TextView text = new TextView(inflater.getContext());
        text.setText("Flutter: " + (routes == null || routes.isEmpty() ? "/" : routes.get(routes.size() - 1)));
        FrameLayout v = new FrameLayout(inflater.getContext());
        v.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return v;
    }

    public static class CachedEngineFragmentBuilder {
        private final String engineId;

        CachedEngineFragmentBuilder(String engineId) {
            this.engineId = engineId;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            FlutterFragment f = new FlutterFragment();
            Bundle args = new Bundle();
            args.putString(ARG_ENGINE_ID, engineId);
            f.setArguments(args);
            return (T) f;
        }
    }
}
