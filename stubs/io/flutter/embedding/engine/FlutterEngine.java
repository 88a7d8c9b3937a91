// Stand-in for Flutter's engine: only exposes its Dart executor.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine() {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
