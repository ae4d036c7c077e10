package util;

import android.content.Context;

public final class PathUtils {
    /** The folder that holds the app's native libraries. */
    public static String getLibDir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
