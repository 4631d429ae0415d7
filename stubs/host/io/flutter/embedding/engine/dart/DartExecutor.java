// Stand-in for Flutter's DartExecutor: there is no Dart module here; it only owns the messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private boolean executing;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        // Only sets the flag; Flutter runs the entrypoint.
        executing = true;
    }

    public boolean isExecutingDart() {
        return executing;
    }

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
