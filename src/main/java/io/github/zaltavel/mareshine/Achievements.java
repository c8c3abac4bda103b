package io.github.zaltavel.mareshine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** The achievement lists (assets achievements/<game>.json) and what the game has unlocked. */
final class Achievements {
    private Achievements() {}

    /**
     * The file in the data folder's saves/ where the game keeps the unlocks of one list:
     * { "unlocked": { "<id>": { "cheats": <bool> } } }. In saves/, so that Sync carries it.
     */
    static final String STATE_FILE = "achievements-%s.json";

    static final class Category {
        String title;
        final List<Def> items = new ArrayList<>();
    }

    static final class Def {
        String id;
        String title;
        String text;
        boolean secret;
    }

    /**
     * The list this launch uses: the active game mod's when the app has one for it, null (off) for
     * a game mod without one, and the engine's own "sms" otherwise.
     */
    static String game(Context c) {
        Mods.Mod mod = Mods.activeGame(c);
        if (mod == null) return "sms";
        try (InputStream in = c.getAssets().open(asset(mod.id))) {
            return mod.id;
        } catch (IOException e) {
            return null;
        }
    }

    private static String asset(String game) {
        return "achievements/" + game + ".json";
    }

    /** The definitions of game()'s list; empty when it has none. */
    static List<Category> load(Context c) {
        List<Category> out = new ArrayList<>();
        String game = game(c);
        if (game == null) return out;
        try (InputStream in = c.getAssets().open(asset(game))) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            JSONArray cats = new JSONObject(buf.toString("UTF-8")).getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject o = cats.getJSONObject(i);
                Category cat = new Category();
                cat.title = o.optString("title");
                JSONArray items = o.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject it = items.getJSONObject(j);
                    Def d = new Def();
                    d.id = it.getString("id");
                    d.title = it.optString("title", d.id);
                    d.text = it.optString("text");
                    d.secret = it.optBoolean("secret");
                    cat.items.add(d);
                }
                out.add(cat);
            }
        } catch (Exception e) { /* an unreadable list shows as none */ }
        return out;
    }

    /** What the game wrote for game()'s list, or null when there is nothing. */
    static JSONObject state(Context c) {
        String game = game(c);
        if (game == null) return null;
        File file = new File(DataDir.savesDir(c), String.format(STATE_FILE, game));
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** The ids the game has unlocked; never null. */
    static Set<String> unlockedIds(Context c) {
        Set<String> out = new HashSet<>();
        JSONObject state = state(c);
        JSONObject unlocked = state == null ? null : state.optJSONObject("unlocked");
        if (unlocked != null) for (Iterator<String> it = unlocked.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }
}
