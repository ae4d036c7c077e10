// Stand-in for Flutter's PluginRegistry (a host, not rebuilt): only the permission result listener.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
