// Stand-in for Flutter's NavigationChannel: keeps the routes pushed and not popped (getRoutes).
package io.flutter.embedding.engine.systemchannels;

import java.util.ArrayList;
import java.util.List;

public class NavigationChannel {
    private final List<String> routes = new ArrayList<>();

    public void pushRoute(String route) {
        // Kept here; Flutter sends it to Dart.
        routes.add(route);
    }

    public void popRoute() {
        if (!routes.isEmpty()) routes.remove(routes.size() - 1);
    }

    public List<String> getRoutes() {
        return routes;
    }
}
