/*
 * Writes a CsvWriter's text as a UTF-8 file under filesDir/exports, then opens the system share
 * chooser on its content URI so another app can receive it.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.core2.CsvWriter;
import app.core2.MascotCache;

import com.au79.monitor.ApkProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * 「⤓ 导出 CSV」：写到私有目录 filesDir/exports，再经 ApkProvider 的内容 URI 交给系统分享面板。
 */
public abstract class CsvExport {

    /** 文件名 = CsvWriter.fileName(prefix, timestamp)；title 作分享标题。写失败只提示，不抛。 */
    public static void save(Context ctx, String prefix, String timestamp, String title, CsvWriter csv) {
        String name = CsvWriter.fileName(prefix, timestamp);
        try {
            MascotCache.writeAtomically(new File(new File(ctx.getFilesDir(), "exports"), name), csv.build().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // On failure a toast is shown and the method returns early, so no share intent ever
            // points at a file that was not written.
            Toast.makeText(ctx, "导出失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/csv");
        send.putExtra(Intent.EXTRA_STREAM, ApkProvider.exportsUri(name));
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        // The read grant lets the chosen app open the content URI even though the file is private
        // to this app.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(send, title));
    }
}
