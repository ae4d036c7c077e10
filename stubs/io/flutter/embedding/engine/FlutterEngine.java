// Stand-in for the Flutter embedding's FlutterEngine (a host, not rebuilt): it holds the
// DartExecutor, whose messenger the app's channels and the Dart side's stand-in share.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
