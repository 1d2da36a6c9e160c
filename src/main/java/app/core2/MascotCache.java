/*
 * Keeps a group's animation frames as files named 01.webp through 10.webp under <root>/<group>/,
 * downloading the missing ones over HTTP. ensureCached fetches only the frames hasFrame reports
 * missing and writes each through writeAtomically. It then reports success by rechecking with
 * isComplete, so an empty or failed download leaves the group incomplete.
 */
package app.core2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

// Local disk cache for the mascot animation frames, FRAME_COUNT per group.
public abstract class MascotCache {

    public static final int FRAME_COUNT = 10;

    private static final String BASE = "https://assets.example/img/";

    /**
     * True only when every frame from 1 to FRAME_COUNT exists as a non-empty file.
     */
    public static boolean isComplete(File root, String group) {
        for (int i = 1; i <= FRAME_COUNT; i++) {
            if (!hasFrame(root, group, i)) {
                return false;
            }
        }
        return true;
    }

    // Creates <root>/<group>/ if needed and downloads each missing frame;
    // returns false on any download or write failure.
    public static boolean ensureCached(File root, String group) {
        if (root == null) {
            return false;
        }
        File dir = subDir(root, group);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        for (int i = 1; i <= FRAME_COUNT; i++) {
            if (hasFrame(root, group, i)) {
                continue;
            }
            try {
                byte[] data = HttpClient.getBytes(frameUrl(group, i), 8000);
                // An empty or null response writes nothing, so the loop goes on to the next frame
                // and the final isComplete check returns false.
                if (data != null && data.length > 0) {
                    writeAtomically(frameFile(root, group, i), data);
                }
            } catch (IOException e) {
                return false;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return isComplete(root, group);
    }

    public static File subDir(File root, String group) {
        return new File(root, group);
    }

    public static File frameFile(File root, String group, int index) {
        return new File(subDir(root, group), frameName(index));
    }

    public static String frameUrl(String group, int index) {
        return BASE + "mascot-" + group + "/" + frameName(index);
    }

    /**
     * Zero-length files count as missing, so a truncated frame is downloaded again.
     */
    public static boolean hasFrame(File root, String group, int index) {
        if (root == null) {
            return false;
        }
        File file = frameFile(root, group, index);
        return file.isFile() && file.length() > 0L;
    }

    // Whether all frames of the idle group are cached.
    public static boolean isIdleCached(File root) {
        return isComplete(root, "idle");
    }

    private static String frameName(int index) {
        // Pads to two digits, so index 3 becomes 03.webp; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d.webp", Integer.valueOf(index));
    }

    // Writes bytes to a .part file, syncs it, then renames it over the target.
    public static void writeAtomically(File target, byte[] data) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdirs");
        }
        // The .part file sits beside the target, so the rename stays within one directory.
        File part = new File(target.getPath() + ".part");
        FileOutputStream out = new FileOutputStream(part);
        try {
            out.write(data);
            // Flushes the bytes to the device before the rename makes them visible under the
            // target name.
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (!part.renameTo(target)) {
            // fall back to a direct write if the rename fails
            FileOutputStream fallback = new FileOutputStream(target);
            try {
                fallback.write(data);
            } finally {
                fallback.close();
            }
            // Removes the leftover .part file after the direct write.
            part.delete();
        }
    }
}
