/*
 * Tests Pickers.openFile and Pickers.start. Normally openFile asks for ACTION_OPEN_DOCUMENT,
 * openable, of any type, with the caller's request code. When only an ACTION_GET_CONTENT picker
 * resolves, it falls back to that. When nothing resolves, no activity starts and a dialog tells
 * the user what to do instead.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    @Test
    public void openFileAsksThePickerForAResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Pickers.openFile(activity, 7);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", started.intent.getType());
        assertEquals(7, started.requestCode);
    }

    @Test
    public void withoutAPickerItFallsBackThenTellsTheUser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, Robolectric refuses any intent that no registered activity
        // resolves, so every picker is missing unless registered below.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo content = new ResolveInfo();
        content.activityInfo = new ActivityInfo();
        content.activityInfo.packageName = "files";
        content.activityInfo.name = "files.Get";
        // Registers a handler only for GET_CONTENT with exactly this category and type, so
        // OPEN_DOCUMENT finds nothing and the fallback is taken.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), content);
        Pickers.openFile(activity, 7);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // No handler matches a tree request, so nothing starts and the dialog is shown instead.
        Pickers.start(activity, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 8);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        String shown = Screen.texts(Screen.dialogView());
        assertTrue(shown, shown.contains("This device has no file picker. Copy the file into your data folder instead"));
    }
}
