package io.github.zaltavel.mareshine;

import java.io.File;

/**
 * Per-app language. The chosen code is kept in a file; translations are loaded from
 * lang/<code>.json in the assets, keyed by the English text.
 */
public final class L {
    private L() { }

    // The option to follow the phone's language.
    public static final String SYSTEM = "system";
    /**
     * CODES and NAMES go together by index and must stay the same length.
     */
    public static final String[] CODES = {"system", "en", "de", "es", "fr", "it"};
    public static final String[] NAMES = {"System", "English", "Deutsch",
            "Español", "Français", "Italiano"};

    private static java.util.Map<String, String> sTable = new java.util.HashMap<>();
    /**
     * init reloads only when this differs from the current code.
     */
    private static String sLoaded = "";

    private static File file(android.content.Context context) {
        return new File(context.getFilesDir(), "app_language");
    }

    public static String chosen(android.content.Context context) {
        try {
            String code = new String(java.nio.file.Files.readAllBytes(
                    file(context).toPath()), java.nio.charset.StandardCharsets.UTF_8).trim();
            // An unknown or unreadable stored code falls back to SYSTEM.
            for (String candidate : CODES) if (candidate.equals(code)) return code;
        } catch (java.io.IOException ignored) { }
        return SYSTEM;
    }

    public static void choose(android.content.Context context, String code) {
        // A failed write is ignored, and init then keeps the previous choice.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file(context))) {
            out.write(code.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException ignored) { }
        init(context);
    }

    /** The code to translate into, system resolved to the phone's. */
    public static String current(android.content.Context context) {
        String code = chosen(context);
        // Only the language part is used, for example "de" for German in Germany. A phone language
        // without a lang file gives an empty table, so text stays English.
        return SYSTEM.equals(code) ? java.util.Locale.getDefault().getLanguage() : code;
    }

    public static String loaded() { return sLoaded; }

    public static void init(android.content.Context context) {
        String code = current(context);
        if (code.equals(sLoaded)) return;
        java.util.Map<String, String> table = new java.util.HashMap<>();
        // Keys are the English text, so English needs no table.
        if (!"en".equals(code)) {
            // Missing file or bad value both mean "leave it untranslated", not failure.
            try (java.io.InputStream in = context.getAssets().open("lang/" + code + ".json");
                 java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream()) {
                byte[] block = new byte[16384];
                for (int n; (n = in.read(block)) > 0; ) raw.write(block, 0, n);
                org.json.JSONObject object = new org.json.JSONObject(new String(raw.toByteArray(),
                        java.nio.charset.StandardCharsets.UTF_8));
                for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = object.optString(key, "");
                    // Empty translations are left out so the English text shows instead.
                    if (!value.isEmpty()) table.put(key, value);
                }
            } catch (Exception ignored) { }
        }
        // The table is swapped whole, never filled in place.
        sTable = table;
        sLoaded = code;
    }

    /** Walk the tree and translate the text of every TextView. */
    public static void translate(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            android.widget.TextView text = (android.widget.TextView) view;
            CharSequence shown = text.getText();
            if (shown != null && shown.length() > 0) text.setText(t(shown.toString()));
        }
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                translate(((android.view.ViewGroup) view).getChildAt(i));
    }

    /** English text into the loaded language, formatted with the arguments if any. */
    public static String t(String text, Object... args) {
        String out = sTable.get(text);
        if (out == null) out = text; // untranslated keys simply show their literal text
        // Formatting happens only with arguments, so a bare % in plain text is kept. A translation
        // must take the same arguments as its English key, and Locale.ROOT keeps numbers the same
        // in every language.
        return args.length == 0 ? out : String.format(java.util.Locale.ROOT, out, args);
    }
}
