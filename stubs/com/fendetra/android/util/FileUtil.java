/*
 * Stand-in for the PKI toolkit's FileUtil (not served by any registry): the path and file-name
 * helpers that CertListMgr calls.
 */
package com.fendetra.android.util;

import java.io.File;

public class FileUtil {

    /** root/names[0]/names[1]/..., created if missing. */
    public static File makePath(String root, String... names) {
        File dir = toRealPath(new File(root), names);
        dir.mkdirs();
        return dir;
    }

    /** root/names[0]/names[1]/..., without touching the disk. */
    public static File toRealPath(File root, String... names) {
        File path = root;
        for (String name : names) {
            path = new File(path, name);
        }
        return path;
    }

    public static String makeName(String name, String extension) {
        return name + "." + extension;
    }

    public static String makeName(String name, int version, String extension) {
        return name + version + "." + extension;
    }

    /** The extension after the last dot, or null when the name has none. */
    public static String parseExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? null : fileName.substring(dot + 1);
    }

    /** The path of file with its name replaced by name and its extension kept. */
    public static String replaceFilenameWithoutExtension(File file, String name) {
        String extension = parseExtension(file.getName());
        return new File(file.getParentFile(), extension == null ? name : makeName(name, extension)).getPath();
    }

    /** The first folder named name (ignoring case) at or under path, or null. */
    public static File findDirFile(String path, String name) {
        File dir = new File(path);
        if (dir.isDirectory() && dir.getName().equalsIgnoreCase(name)) {
            return dir;
        }
        File[] children = dir.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }
        for (File child : children) {
            File found = findDirFile(child.getPath(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
