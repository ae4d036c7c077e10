/*
 * Builds, once at class load, the native library directory path with a trailing separator and the
 * full path of libVdr.so inside it.
 */
package nativelib;

import java.io.File;

import app.AppContext;
import util.PathUtils;

public class NativeLibPaths {
    public static final String LIB_DIR = PathUtils.getLibDir(AppContext.get()) + File.separator;
    public static final String LIB_VDR_PATH = PathUtils.getLibDir(AppContext.get()) + File.separator + "libVdr.so";
}
