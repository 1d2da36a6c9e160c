/*
 * Exposes .jpg files in cacheDir/feedback through content URIs. They open read-only, or with
 * read-write, create and truncate when the mode contains "w". feedbackUri keeps only the file's
 * name, so the file must sit in that directory for the URI to reach it. openFile checks the last
 * path segment, creates the directory when needed and keeps the canonical path inside it before
 * opening. getType always reports JPEG.
 */
package com.au79.monitor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** 把 App 私有缓存目录下的反馈截图(.jpg)按内容 URI 暴露, 支持读和写. */
public class FeedbackProvider extends ContentProvider {

    private static final String AUTHORITY = "com.au79.monitor.feedback";

    /** 取得指向 cacheDir/feedback 下某张反馈截图的内容 URI. */
    public static Uri feedbackUri(File file) {
        return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // 路径仅允许 /<fileName>, 不支持目录穿透, 只认 .jpg.
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("\\") || name.contains("..") || !name.endsWith(".jpg")) {
            throw new FileNotFoundException("bad name");
        }
        File dir = new File(getContext().getCacheDir(), "feedback");
        // The directory is created on first use; if it is absent and cannot be made, the open
        // fails.
        if (!dir.exists() && !dir.mkdirs()) throw new FileNotFoundException("no dir");
        File file = new File(dir, name);
        try {
            String canonical = file.getCanonicalPath();
            if (!canonical.startsWith(dir.getCanonicalPath() + File.separator)) throw new FileNotFoundException("outside dir");
        } catch (IOException e) { throw new FileNotFoundException("canonical failed"); }
        // For example, "w", "rw" and "wt" create the file or empty an existing one, while "r" and
        // a null mode open read-only; a read of a file that does not exist fails in
        // ParcelFileDescriptor.open.
        int accessMode = (mode != null && mode.contains("w"))
            ? (ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)
            : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, accessMode);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
