package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/** The system's pickers, for a result; without one the user is told to copy the file by hand. */
final class Pickers {
    private Pickers() {}

    /** The picker for one openable file of any type. */
    static void openFile(Activity activity, int requestCode) {
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            activity.startActivityForResult(open, requestCode);
        } catch (ActivityNotFoundException e) {
            start(activity, new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), requestCode);
        }
    }

    static void start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            new DlDialog(activity)
                    .setTitle(L.t("No file picker"))
                    .setMessage(L.t("This device has no file picker. Copy the file into your data folder instead: %s",
                            DataDir.get(activity).getAbsolutePath()))
                    .setPositiveButton(L.t("OK"), null)
                    .show();
        }
    }
}
