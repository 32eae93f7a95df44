/*
 * File helpers built on java.io.File. moveDir walks the source tree depth-first through move,
 * which for each file first tries a rename and falls back to copying and deleting. Each directory
 * is removed only after its children are handled.
 */
package com.dorvovan.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    // Moves everything under src into dst (merging with what is there) and removes src
    public static boolean moveDir(String src, String dst) {
        return move(new File(src), new File(dst));
    }

    /**
     * Returns true only if every entry moved and the source was deleted. Every child is still
     * attempted after a failure, because &= does not short-circuit.
     */
    private static boolean move(File src, File dst) {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                return false;
            }
            boolean ok = true;
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= move(child, new File(dst, child.getName()));
                }
            }
            // A directory can only be deleted once it is empty, so a failed child also leaves its
            // parent directory in place.
            return src.delete() && ok;
        }
        if (dst.exists()) {
            dst.delete();
        }
        if (src.renameTo(dst)) {
            return true;
        }
        // Rename fails across file systems, so the bytes are then copied in 8 KiB chunks. A
        // missing source also ends up here and returns false.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return src.delete();
    }
}
