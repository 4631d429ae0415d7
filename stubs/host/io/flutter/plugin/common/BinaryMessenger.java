// Stand-in for Flutter's BinaryMessenger (no Dart runs here): keeps the calls the app sends per channel
// and the handlers for calls from the Dart side. sentCalls and sendFromDart are test hooks.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here; Flutter's BinaryMessenger is an interface passing encoded bytes.
 */
public class BinaryMessenger {
    private final Map<String, List<MethodCall>> sent = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Test hook: the calls the app sent on the channel, oldest first. */
    public List<MethodCall> sentCalls(String channel) {
        return sent.computeIfAbsent(channel, k -> new ArrayList<>());
    }

    /** Test hook: the Dart side calls method on channel; the app's handler (if any) gets it. */
    public void sendFromDart(String channel, String method, Object args) {
        MethodChannel.MethodCallHandler h = handlers.get(channel);
        if (h == null) return;
        h.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) { }
            public void error(String code, String message, Object details) { }
            public void notImplemented() { }
        });
    }
}
