/*
 * Removes the confirmed entry object from the watchlist, saves the config and redraws the rows.
 * Its fetched data stays in entries, but rows are built only from the watchlist.
 */
package app.ask;

import android.content.DialogInterface;

class RemoveEntryListener implements DialogInterface.OnClickListener {
    final ConfirmRemoveListener listener;
    RemoveEntryListener(ConfirmRemoveListener listener) { this.listener = listener; }
    @Override public void onClick(DialogInterface d, int w) {
        listener.page.app.config.watchlist.remove(listener.entry);
        listener.page.app.store.saveConfig(listener.page.app.config);
        listener.page.rebuildList(); listener.page.showToast("已移除");
    }
}
