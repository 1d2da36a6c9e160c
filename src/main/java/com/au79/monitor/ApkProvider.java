/*
 * Serves files from the app's private files directory through content URIs under one authority,
 * and opens them only for reading. The static helpers build paths of two shapes: a bare file name,
 * which stands for the updates directory, or exports followed by a file name. openFile parses
 * those same shapes back and pairs each directory with its one allowed suffix. It then checks that
 * the canonical path stays inside that directory before opening the file. getType derives a MIME
 * type from the same path, and the query and mutation methods do nothing.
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
import java.util.List;

/** 把 App 私有目录下 updates 里的 APK 和 exports 里的 CSV 按内容 URI 只读暴露给其他应用. */
public class ApkProvider extends ContentProvider {

    private static final String AUTHORITY = "com.au79.monitor.updates";

    /** 取得指向 filesDir/updates 下某个 APK 文件的内容 URI. */
    public static Uri updatesUri(String fileName) {
        // fileName is concatenated without encoding, so a name such as "a/b.apk" yields the
        // segments [a, b.apk], which openFile then refuses because "a" is not a listed directory.
        return Uri.parse("content://" + AUTHORITY + "/" + fileName);
    }

    /** 取得指向 filesDir/exports 下某个 CSV 文件的内容 URI. */
    public static Uri exportsUri(String fileName) {
        return Uri.parse("content://" + AUTHORITY + "/exports/" + fileName);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // 路径仅允许 /<fileName> (默认 updates 目录) 或 /<dir>/<fileName>, 不支持目录穿透.
        List<String> segs = uri.getPathSegments();
        // An empty path and paths of three or more segments are refused before any file is
        // touched.
        if (segs == null || segs.isEmpty() || segs.size() > 2) throw new FileNotFoundException("bad path");
        String dirName;
        String name;
        if (segs.size() == 1) { dirName = "updates"; name = segs.get(0); }
        else { dirName = segs.get(0); name = segs.get(1); }
        if (name == null) throw new FileNotFoundException("no name");
        // getPathSegments returns decoded segments, so an encoded slash or backslash can still
        // appear in the name and is caught here.
        if (name.contains("/") || name.contains("\\") || name.contains("..")) throw new FileNotFoundException("bad name");
        // 按目录白名单限制后缀: updates 只放 .apk, exports 只放 .csv, 避免被滥用暴露任意文件.
        boolean allowed = ("updates".equals(dirName) && name.endsWith(".apk"))
            || ("exports".equals(dirName) && name.endsWith(".csv"));
        // For example, exports/report.apk and updates/data.csv both end here, because each
        // directory accepts only its own suffix.
        if (!allowed) throw new FileNotFoundException("only updates/*.apk or exports/*.csv");
        File dir = new File(getContext().getFilesDir(), dirName);
        File file = new File(dir, name);
        // 规范化后必须仍在对应 dir 下, 防 ../ 穿透.
        try {
            String canonical = file.getCanonicalPath();
            // The separator is appended so that a sibling directory whose name merely starts with
            // the same text cannot pass the prefix test.
            if (!canonical.startsWith(dir.getCanonicalPath() + File.separator)) throw new FileNotFoundException("outside dir");
        } catch (IOException e) { throw new FileNotFoundException("canonical failed"); }
        if (!file.exists()) throw new FileNotFoundException("not found");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // 按内容 URI 路径判定: CSV 或 APK.
        List<String> segs = uri.getPathSegments();
        // Any two-segment path under exports reports CSV whatever its suffix, a last segment
        // ending in .csv also does, and every other path falls through to the APK type.
        if (segs != null && segs.size() == 2 && "exports".equals(segs.get(0))) return "text/csv";
        String last = uri.getLastPathSegment();
        if (last != null && last.endsWith(".csv")) return "text/csv";
        return "application/vnd.android.package-archive";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
