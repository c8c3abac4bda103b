package io.github.zaltavel.mareshine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.DateFormat;
import java.util.Date;

/**
 * Java side of the native save-state slots. Slots are numbered from 1 to SLOTS.
 */
final class SaveStates {
    /**
     * Valid slots are 1 to SLOTS. quickSlot falls back to 1 for anything outside that range.
     */
    static final int SLOTS = 5;
    /** Setting for the save/load delay. On by default. */
    static final String DELAY_SETTING = "SMS_SAVESTATE_DELAY";
    /** The slot the SAVE and LOAD buttons use. */
    static final String QUICK_SLOT_SETTING = "SMS_SAVESTATE_SLOT";

    /** Result codes turned into text by {@link #message}. */
    static final int MSG_SAVED = 1;
    static final int MSG_SAVE_FAILED = 2;
    static final int MSG_LOADED = 3;
    /** The state restored only the position. */
    static final int MSG_LOADED_POSITION = 4;
    static final int MSG_LOAD_FAILED = 5;
    /** No level is loaded yet. */
    static final int MSG_NOT_IN_LEVEL = 6;
    static final int MSG_BUSY = 7;
    static final int MSG_EMPTY = 8;
    /** The slot holds a save state from a different game. */
    static final int MSG_OTHER_GAME = 9;
    static final int MSG_UNREADABLE = 10;
    /** The SAVE or LOAD button has to be held. */
    static final int MSG_HOLD_SAVE = 11;
    static final int MSG_HOLD_LOAD = 12;
    /** Save states are not ready yet. */
    static final int MSG_STILL_LOADING = 13;

    /** One slot, decoded from the native info string. */
    static final class Slot {
        int number;
        boolean used;
        String stage = "", episode = "", when = "";
        long created; // epoch seconds
        /** False when the state restores only the position. */
        boolean exact;
        /** The state was made by this game. */
        boolean sameGame;
    }

    /** @return non-zero once the emulator is ready for save states. */
    static native int nativeReady();

    static native void nativeSave(int slot);

    static native String nativeSlotInfo(int slot);

    static native byte[] nativeThumbnail(int slot);

    static native int nativeLoad(int slot);

    static native int nativeDelete(int slot);

    /** An unused slot when there is no info for it. */
    static Slot slot(int slot) {
        Slot s = new Slot();
        s.number = slot;
        String info = null;
        try {
            // Any native failure, including an unlinked library, is treated like a slot with no
            // info.
            info = nativeSlotInfo(slot);
        } catch (Throwable ignored) {
        }
        if (info == null) return s;

        // stage \t episode \t date \t epoch \t exact(0/1) \t same-game(0/1)
        String[] parts = info.split("\t", -1);
        // Any non-null info marks the slot used, even with missing fields. Those fields keep their
        // defaults.
        s.used = true;
        if (parts.length > 0) s.stage = parts[0];
        if (parts.length > 1) s.episode = parts[1];
        if (parts.length > 3) {
            try {
                // An unparseable epoch leaves created at 0, so the date text at index 2 is used
                // instead.
                s.created = Long.parseLong(parts[3]);
            } catch (NumberFormatException ignored) {
            }
        }
        if (parts.length > 4) s.exact = "1".equals(parts[4]);
        if (parts.length > 5) s.sameGame = "1".equals(parts[5]);

        // Epoch seconds are scaled to milliseconds for Date, e.g. 1,700,000,000 becomes
        // 1,700,000,000,000. With no epoch, the native date text is shown unchanged.
        s.when = s.created > 0
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(new Date(s.created * 1000))
                : parts.length > 2 ? parts[2] : "";
        return s;
    }

    /** @return null when there is no thumbnail or it cannot be decoded. */
    static Bitmap thumbnail(int slot) {
        try {
            byte[] png = nativeThumbnail(slot);
            // decodeByteArray returns null for bytes it cannot decode, which gives the same result
            // as a missing thumbnail.
            return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing, non-numeric or out-of-range setting gives slot 1, e.g. "7" or "abc" both give 1.
     */
    static int quickSlot(Context context) {
        try {
            int n =
                    Integer.parseInt(
                            Settings.read(context).getOrDefault(QUICK_SLOT_SETTING, "1"));
            return n >= 1 && n <= SLOTS ? n : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static boolean delay(Context context) {
        // Only an explicit "0" turns the delay off. A missing value or any other value counts as
        // on.
        return !"0".equals(Settings.read(context).getOrDefault(DELAY_SETTING, "1"));
    }

    /** Save and apply at once, so the change can take effect while a game is running. */
    static void setDelay(Context context, boolean on) {
        // The setting is stored before the native call, so it persists even when the native
        // library is not loaded.
        Settings.put(context, DELAY_SETTING, on ? "1" : "0");
        try {
            nativeSetDelay(on);
        } catch (Throwable ignored) {
        }
    }

    static void setQuickSlot(Context context, int slot) {
        // The slot is stored unchecked. quickSlot maps values outside 1..SLOTS back to 1 when it
        // reads them.
        Settings.put(context, QUICK_SLOT_SETTING, Integer.toString(slot));
        // Apply at once too, for a running game.
        try {
            nativeSetQuickSlot(slot);
        } catch (Throwable ignored) {
        }
    }

    static native void nativeSetDelay(boolean on);

    static native void nativeSetQuickSlot(int slot);

    static native int nativeQuickSlot();

    /**
     * Text for a result code. The slot fills %d where the message has one. Unknown codes return
     * null.
     */
    static String message(int code, int slot) {
        switch (code) {
            case MSG_SAVED:
                return L.t("Saved to slot %d", slot);
            case MSG_SAVE_FAILED:
                return L.t("Could not save the state");
            case MSG_LOADED:
                return L.t("Slot %d loaded", slot);
            case MSG_LOADED_POSITION:
                return L.t("Slot %d loaded (position only)", slot);
            case MSG_LOAD_FAILED:
                return L.t("Could not load the state");
            case MSG_NOT_IN_LEVEL:
                return L.t(
                        "Save states work once you are in a level. Load your game first.");
            case MSG_BUSY:
                return L.t("The game is busy, try again in a moment");
            case MSG_EMPTY:
                return L.t("Slot %d is empty", slot);
            case MSG_OTHER_GAME:
                return L.t("That save state is from another game");
            case MSG_UNREADABLE:
                return L.t("That save state could not be read");
            case MSG_HOLD_SAVE:
                return L.t("Hold SAVE to save");
            case MSG_HOLD_LOAD:
                return L.t("Hold LOAD to load");
            case MSG_STILL_LOADING:
                return L.t(
                        "Save states are getting ready, please wait");
            default:
                return null;
        }
    }
}
