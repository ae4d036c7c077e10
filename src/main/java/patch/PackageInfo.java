/*
 * Describes a package by name and version plus its file entries. The fields are final but the
 * entry list stays mutable, so callers add entries after construction.
 */
package patch;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PackageInfo {
    public final String name;
    public final String version;
    public final List<FileEntry> entries = new LinkedList<>();

    public PackageInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static class FileEntry {
        public final String name;
        public final long size;
        /**
         * Stored as the same map passed in, not copied.
         */
        public final Map<String, String> headers;

        public FileEntry(String name, long size, Map<String, String> headers) {
            this.name = name;
            this.size = size;
            this.headers = headers;
        }
    }
}
