// Stand-in for Flutter's MethodChannel: calls go to the BinaryMessenger stand-in, which keeps them.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler { void onMethodCall(MethodCall call, Result result); }

    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Only records the call in the messenger's list, unlike Flutter, which encodes it and sends it
     * to Dart.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.sentCalls(name).add(new MethodCall(method, arguments));
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }
}
