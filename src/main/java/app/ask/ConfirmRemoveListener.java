/*
 * Handles the edit dialog's remove button by showing a second dialog that names the entry by its
 * label, or by its address when the label is null. Only the confirm button there, through
 * RemoveEntryListener, deletes anything.
 */
package app.ask;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.core2.MonitorSettings;

/** 移除监控的确认。*/
class ConfirmRemoveListener implements DialogInterface.OnClickListener {
    final AddressWatchPage page;
    final MonitorSettings.WatchEntry entry;
    ConfirmRemoveListener(AddressWatchPage page, MonitorSettings.WatchEntry entry) {
        this.page = page; this.entry = entry;
    }
    @Override public void onClick(DialogInterface dialog, int which) {
        new AlertDialog.Builder(page.context)
                .setTitle("确认移除？")
                .setMessage("将从监控清单里删掉：" + (entry.label == null ? entry.address : entry.label))
                .setPositiveButton("移除", new RemoveEntryListener(this))
                .setNegativeButton("取消", null).show();
    }
}
