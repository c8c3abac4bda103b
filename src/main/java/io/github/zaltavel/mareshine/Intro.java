package io.github.zaltavel.mareshine;

import android.content.Context;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The introduction chapters shown before the world list, and which of them are still to
 * be shown. The lists of chapters are kept as comma-separated values in the settings.
 */
final class Intro {
    private Intro() { }

    /**
     * These values are stored in comma-separated settings lists. They must not contain commas, and
     * changing one makes its chapter unseen again.
     */
    static final String WELCOME = "welcome";
    static final String WINTER_UPDATE = "winter_2_2";
    static final String GAMECUBE_TOUCH = "gamecube_touch";
    static final String EDITOR_FOLD = "editor_fold";
    static final String MOD_MANAGER = "mod_manager";
    static final String SKIP_MOVIES = "skip_movies";
    static final String GYRO_AIMING = "gyro_aiming";
    static final String SWAP_AB = "swap_ab";
    static final String TOUR_AGAIN = "tour_again";

    // Chapters already seen.
    private static final String SEEN = "SMS_LAUNCHER_INTROS_SEEN";
    // Chapters put off until the next start of the world list.
    private static final String LATER = "SMS_LAUNCHER_INTROS_LATER";
    // Prefix of a new-year chapter's name, followed by the year.
    private static final String NEW_YEAR = "new_year_";
    // When "1", the coming new-year chapter is offered on any day.
    private static final String NEW_YEAR_FORCE = "SMS_LAUNCHER_NEW_YEAR_FORCE";
    // Chapters asked to be shown.
    private static final String ASK = "SMS_LAUNCHER_INTROS_ASK";
    // Chapters marked to be shown briefly.
    private static final String BRIEF = "SMS_LAUNCHER_INTROS_BRIEF";

    // Every chapter, in the order they are offered.
    private static final String[] ALL = {
            WELCOME, WINTER_UPDATE, GAMECUBE_TOUCH, EDITOR_FOLD, MOD_MANAGER,
            SKIP_MOVIES, GYRO_AIMING, SWAP_AB, TOUR_AGAIN};

    // Chapters only for updates: a fresh install marks them seen.
    private static final String[] UPDATES_ONLY = {EDITOR_FOLD, TOUR_AGAIN};

    // The chapters still shown when only the newest are chosen.
    private static final String[] NEWEST = {WINTER_UPDATE, GYRO_AIMING, SWAP_AB,
            TOUR_AGAIN};

    /** Whether a chapter fits this device and install. */
    private static boolean applies(Context context, String intro) {
        // This is checked on every pending call, so a chapter can become due later, for example
        // once a gamepad is plugged in. Names not listed here never apply, and that includes
        // new-year names.
        switch (intro) {
            case SWAP_AB:
                return controllerConnected();
            case SKIP_MOVIES:
            case TOUR_AGAIN:
            case WINTER_UPDATE:
                return true;
            case GYRO_AIMING:
                return context.getPackageManager().hasSystemFeature(
                        android.content.pm.PackageManager.FEATURE_SENSOR_GYROSCOPE);
            case GAMECUBE_TOUCH:
            case EDITOR_FOLD:
                return AppActivity.isTouch(context);
            case MOD_MANAGER:
                return true;
            case WELCOME:
                // Only after a fresh install.
                return "1".equals(Settings.read(context).get(ASK_WELCOME));
            default:
                return false;
        }
    }
    // Set on a fresh install: the welcome chapter applies.
    private static final String ASK_WELCOME = "SMS_INTRO_WELCOME";

    /** Is a physical gamepad connected? */
    private static boolean controllerConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual()
                    && device.supportsSource(InputDevice.SOURCE_GAMEPAD)) return true;
        }
        return false;
    }

    /** The next chapter to show, or null when there is none. The new-year chapter
     * comes after all others. */
    static String pending(Context context) {
        List<String> seen = list(Settings.read(context), SEEN);
        // A chapter in LATER is skipped until newStart clears the list.
        List<String> later = list(Settings.read(context), LATER);
        // A chapter neither seen nor put off counts only when it applies.
        for (String intro : ALL)
            if (!seen.contains(intro) && !later.contains(intro) && applies(context, intro))
                return intro;
        // A new-year chapter is never put off. Each year has its own name, so seeing one does not
        // hide the next year's.
        String year = newYear(Settings.read(context));
        if (year != null && !seen.contains(year)) return year;
        return null;
    }

    /** Another start of the world list: chapters put off get their chance again. */
    static void newStart(Context context) {
        Map<String, String> bag = Settings.read(context);
        // Settings are written only when something had been put off.
        if (bag.remove(LATER) != null)
            Settings.write(context, bag);
    }

    /** Is the chapter marked to be shown briefly? */
    static boolean brief(Context context, String intro) {
        return list(Settings.read(context), BRIEF).contains(intro);
    }

    /** Is this the name of a new-year chapter? */
    static boolean isNewYear(String intro) {
        // This prefix has to match NEW_YEAR.
        return intro != null && intro.startsWith("new_year_");
    }

    /** The new-year chapter due now: on December 31 and January 1 to 6, or any day when
     * forced; null otherwise. */
    private static String newYear(Map<String, String> bag) {
        // The day is taken in the device's default time zone.
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int year = now.get(Calendar.YEAR);
        // On New Year's Eve of year Y the name is already Y+1, the same name January 1 to 6 gives.
        // A chapter seen on the eve is therefore not offered again in January.
        if (month == Calendar.DECEMBER && day == 31) return NEW_YEAR + (year + 1);
        if (month == Calendar.JANUARY && day <= 6) return NEW_YEAR + year;
        // Forcing outside the window names the coming year, and in the window it changes nothing.
        if ("1".equals(bag.get(NEW_YEAR_FORCE))) return NEW_YEAR + (year + 1);
        return null;
    }

    /** Was the chapter asked to be shown? */
    static boolean asks(Context context, String intro) {
        return list(Settings.read(context), ASK).contains(intro);
    }

    /**
     * A fresh install: the update-only chapters count as seen, and the welcome applies.
     */
    static void newInstall(Map<String, String> bag) {
        // This only fills the map, and the caller writes the settings.
        for (String intro : UPDATES_ONLY) add(bag, SEEN, intro);
        bag.put(ASK_WELCOME, "1");
    }

    /**
     * The update dialog's answer: show all chapters, only the newest, or none. Chapters not
     * to be shown count as seen.
     */
    static void choose(Context context, boolean showAll, boolean showNewest) {
        Map<String, String> bag = Settings.read(context);
        // The seen list is built anew and replaces the stored one. Chapters seen before count as
        // unseen again if they are chosen to be shown, and welcome is always marked seen.
        List<String> seen = new ArrayList<>();
        seen.add(WELCOME);
        for (String intro : ALL) {
            // toLater means the chapter stays unseen, so it will be shown.
            boolean toLater = showAll || (showNewest && Arrays.asList(NEWEST).contains(intro));
            // With neither choice, the winter update is not marked seen but put off below.
            if (!toLater && (showAll || showNewest || !WINTER_UPDATE.equals(intro))
                    && !seen.contains(intro))
                seen.add(intro);
        }
        bag.put(SEEN, String.join(",", seen));
        if (showAll || showNewest) {
            bag.remove(LATER);
            bag.remove(BRIEF);
        } else {
            // With neither choice, the winter update is skipped until the next newStart and then
            // shown briefly.
            bag.put(LATER, WINTER_UPDATE);
            bag.put(BRIEF, WINTER_UPDATE);
        }
        // With ASK_WELCOME gone, the welcome chapter no longer applies.
        bag.remove(ASK);
        bag.remove(ASK_WELCOME);
        Settings.write(context, bag);
    }

    /** Carries the seen chapters over from the old settings into the new ones. */
    static void keepSeen(Map<String, String> old, Map<String, String> fresh) {
        // Only the seen list is carried over, so the put-off, brief and asked lists start empty.
        if (old.containsKey(SEEN))
            fresh.put(SEEN, old.get(SEEN));
    }

    static void ask(Map<String, String> bag, String intro) {
        add(bag, ASK, intro);
    }

    /** A chapter was seen: mark it so and drop it from the other lists. */
    static void done(Context context, String intro) {
        Map<String, String> bag = Settings.read(context);
        add(bag, SEEN, intro);
        List<String> ask = list(bag, ASK);
        ask.remove(intro);
        // An emptied list is removed rather than stored as an empty value.
        if (ask.isEmpty()) bag.remove(ASK);
        else bag.put(ASK, String.join(",", ask));
        // A seen chapter is no longer put off nor brief.
        for (String key : new String[]{LATER, BRIEF}) {
            List<String> pending = list(bag, key);
            pending.remove(intro);
            if (pending.isEmpty()) bag.remove(key);
            else bag.put(key, String.join(",", pending));
        }
        Settings.write(context, bag);
    }

    private static List<String> list(Map<String, String> bag, String key) {
        String value = bag.get(key);
        List<String> result = new ArrayList<>();
        // Blank entries from stray commas are dropped and the rest trimmed.
        if (value != null) for (String part : Arrays.asList(value.split(",")))
            if (!part.trim().isEmpty()) result.add(part.trim());
        return result;
    }

    private static void add(Map<String, String> bag, String key, String intro) {
        List<String> list = list(bag, key);
        // This keeps the list free of duplicates, and the value is rewritten even when unchanged.
        if (!list.contains(intro)) list.add(intro);
        bag.put(key, String.join(",", list));
    }
}
