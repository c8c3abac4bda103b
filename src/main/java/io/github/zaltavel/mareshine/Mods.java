package io.github.zaltavel.mareshine;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Mods: the optional extras that are installed on top of the game.
public final class Mods {

    // The installed mods, in the user's order, each on or off: "id:1;id:0;...".
    public static final String KEY = "SMS_MODS";
    // The ratings the user gave: "id=stars;id=stars".
    public static final String RATINGS_KEY = "SMS_MOD_RATINGS";
    // The choices for options the mods make: "mod.option=value;mod.option=value".
    public static final String OPTIONS_KEY = "SMS_MOD_OPTIONS";

    public static final boolean MENU = true;

    // The id of the example mod.
    final static String TOUR_ID = "mareshine-example";

    private Mods() {}

    // The frame overlay inside a folder, if there is one.
    static File frameIn(File mod) {
        File f = new File(new File(mod, "frames"), "overlay.png");
        return f.isFile() ? f : null;
    }

    // The frame overlay in use: the last one an enabled mod or one of its
    // option folders brings.
    public static File frame(Context c) {
        File active = null;
        for (Mod m : list(c))
            if (m.enabled) {
                // Later mods in the list win, and an option folder's overlay wins over the mod's
                // own.
                if (m.frame() != null) active = m.frame();
                for (File f : m.optionFolders()) if (frameIn(f) != null) active = frameIn(f);
            }
        return active;
    }

    // The name of the mod that brings the overlay in use.
    public static String frameModName(Context c) {
        String name = null;
        for (Mod m : list(c))
            if (m.enabled) {
                if (m.frame() != null) name = m.name;
                // This follows the same rules as frame(), so the name matches the overlay it
                // returns.
                for (File f : m.optionFolders()) if (frameIn(f) != null) name = m.name;
            }
        return name;
    }

    // The folder the mods live in, inside the data folder.
    public static File dir(Context c) {
        return new File(DataDir.get(c), "mods");
    }

    // One installed mod (or item to install).
    public static final class Mod {
        public File dir;
        public String id;               // from mod.json, or the folder name
        public String name;
        public String version = "", author = "", description = "";
        public String image = "";       // the game's disc image, if it brings one
        public String icon = "";        // small icon
        public String preview = "";     // full screenshot
        public String update = "";
        public float rating = -1;       // -1 when there is none
        public int authorColor;         // the author's chosen colour
        public boolean code;
        public boolean game;
        public boolean enabled;
        public String discId = "";
        public List<String> requires = new ArrayList<>();
        public List<String> incompatible = new ArrayList<>();
        public final List<Option> options = new ArrayList<>();

        // The options the user picked, from the settings.
        public Map<String, String> state;

        // Whether this mod brings a finished game you can play.
        public boolean isGame() { return !image.isEmpty() || game; }

        // Whether it brings game files but no image.
        public boolean gameFiles() { return game && image.isEmpty() && files() != null; }

        // A picture usable in the UI: an https address as it is, else the file
        // of that name in the mod's folder, or "" when there is none.
        public String picture(String local) {
            if (local.isEmpty() || local.startsWith("https://")) return local;
            // getName() keeps only the last part, so "pics/../icon.png" looks for "icon.png"
            // directly in the mod's folder.
            File f = new File(dir, new File(local).getName());
            return f.isFile() ? f.getAbsolutePath() : "";
        }

        // Every option, the ones inside pages too, in order.
        public List<Option> allOptions() {
            List<Option> all = new ArrayList<>();
            collect(options, all);
            return all;
        }

        private static void collect(List<Option> from, List<Option> to) {
            for (Option o : from) {
                to.add(o);
                collect(o.options, to);
            }
        }

        // The image to use: the one of the option that is on, if it brings
        // one, rather than the default.
        public File image() {
            String img = image;
            for (Option o : allOptions()) {
                String themed = "";
                if (o.isChoice()) {
                    Value v = o.value(value(o));
                    themed = v != null ? v.image : "";
                } else if (o.isToggle() && value(o).equals("1")) themed = o.image;
                // The last option in allOptions() order that brings an existing picture wins.
                // Names with no file in the folder are ignored, and the default stays.
                if (!themed.isEmpty() && new File(dir, themed).isFile()) img = themed;
            }
            if (img.isEmpty()) return null;
            File f = new File(dir, img);
            return f.isFile() ? f : null;
        }

        // The value an option has now: what the user picked, or the default.
        public String value(Option o) {
            String v = state != null ? state.get(o.id) : null;
            if (v != null) return v;
            // Without a saved value, a toggle is "1" when its default is "1" or "true" and "0"
            // otherwise. A choice gets its default as it is.
            return o.isToggle() ? (o.def.equals("1") || o.def.equals("true") ? "1" : "0") : o.def;
        }

        public List<File> optionFolders() {
            List<File> folders = new ArrayList<>();
            for (Option o : allOptions()) {
                String folder = o.isToggle() && value(o).equals("1") ? o.folder : "";
                // For a choice, the picked value's folder replaces the toggle result. A picked
                // value that is not among the values gives no folder.
                if (o.isChoice()) { Value v = o.value(value(o)); folder = v != null ? v.folder : ""; }
                if (!folder.isEmpty()) {
                    File f = new File(dir, folder);
                    // Only folders that exist are returned.
                    if (f.isDirectory()) folders.add(f);
                }
            }
            return folders;
        }

        // The folder with files to put into the game, if the mod brings them:
        // "files" or "overlay".
        public File files() {
            for (String sub : new String[] {"files", "overlay"}) {
                File f = new File(dir, sub);
                // "files" is preferred when a mod has both.
                if (f.isDirectory()) return f;
            }
            return null;
        }

        // The folder with Dolphin textures, if the mod brings them.
        public File textures() {
            File f = new File(dir, "textures");
            return f.isDirectory() ? f : null;
        }

        // The frame overlay the mod brings, if it brings any.
        public File frame() {
            return frameIn(dir);
        }
    }

    // One option a mod offers.
    public static final class Option {
        public String type = "";
        public String id = "";
        public String label = "";
        public String text = "";
        public String url = "";      // the address to open, for a link
        public String folder = "";   // switched on: its files go to the game
        public String image = "";    // shown while it is on
        public String def = "";      // the default value: "1"/"0" or a value id
        public final List<Value> values = new ArrayList<>();
        public final List<Option> options = new ArrayList<>();

        public boolean isToggle() { return type.equals("toggle"); }
        public boolean isChoice() { return type.equals("choice"); }
        public boolean isPage() { return type.equals("page"); }
        public boolean isLink() { return type.equals("link"); }

        public Value value(String valueId) {
            for (Value v : values) if (v.id.equals(valueId)) return v;
            return null;
        }
    }

    // One value a choice offers.
    public static final class Value {
        public String id = "";
        public String label = "";
        public String folder = "";   // its files go to the game while it is chosen
        public String image = "";    // shown while it is chosen
        public String translator = ""; // who translated it
    }

    // The installed mods, in the order the user set up.
    public static List<Mod> list(Context c) {
        loadCatalog(c);
        // The folders found on disk, by id.
        Map<String, Mod> found = new LinkedHashMap<>();
        File[] dirs = Mods.dir(c).listFiles();
        if (dirs != null) {
            // Sorting makes the result stable. When two folders declare the same id, the one whose
            // name sorts first is kept and the other is ignored.
            Arrays.sort(dirs);
            for (File d : dirs) {
                // Hidden folders and unfinished imports (.tmp) are not mods.
                if (!d.isDirectory() || d.getName().startsWith(".")
                        || d.getName().endsWith(".tmp")) continue;
                Mod m = read(d);
                if (m != null && !found.containsKey(m.id)) found.put(m.id, m);
            }
        }

        // The saved order first: id:1;id:0
        List<Mod> out = new ArrayList<>();
        String current = Settings.read(c).getOrDefault(KEY, "");
        for (String piece : current.split(";")) {
            // lastIndexOf lets an id contain ':'. A piece with no colon, or with one only at the
            // start, is taken as the whole id and counts as off.
            int colon = piece.lastIndexOf(':');
            String id = colon > 0 ? piece.substring(0, colon) : piece;
            // remove() makes each mod appear once even if the setting repeats an id. Saved ids
            // with no folder on disk are dropped here and forgotten at the next save().
            Mod m = found.remove(id);
            if (m == null) continue;
            m.enabled = colon > 0 && piece.substring(colon + 1).equals("1");
            out.add(m);
        }
        // Folders not yet in the saved order go to the end, off, in folder-name order.
        out.addAll(found.values());
        // The example mod, while the tour runs.
        File tourDir = sTour;
        // sTour is read once into tourDir, so a tourEnd() on another thread cannot clear it
        // between the check and the read.
        Mod tour = tourDir != null ? read(tourDir) : null;
        if (tour != null) out.add(0, tour);
        Map<String, Map<String, String>> choices = options(c);
        for (Mod m : out) {
            m.state = choices.get(m.id);
            // After list() every state is non-null; setOption() writes into it without checking.
            if (m.state == null) m.state = new LinkedHashMap<>();
            ModLanguage.addOptions(c, m);
        }
        return out;
    }

    // Saves the order of the mods and which ones are on.
    public static void save(Context c, List<Mod> mods) {
        StringBuilder sb = new StringBuilder();
        for (Mod m : mods) {
            // The example mod only lives in the cache while the tour runs:
            // it is not saved.
            if (m.id.equals(TOUR_ID)) continue;
            if (sb.length() > 0) sb.append(';');
            // Mods left out of the given list are not written, so they lose their place and their
            // on/off state.
            sb.append(m.id).append(':').append(m.enabled ? '1' : '0');
        }
        Map<String, String> settings = Settings.read(c);
        settings.put(KEY, sb.toString());
        Settings.write(c, settings);
    }

    // Turns a mod on or off, leaving the order alone.
    public static void setEnabled(Context c, String id, boolean enabled) {
        List<Mod> list = list(c);
        Mod mod = null;
        // With duplicate ids the last one wins. An unknown id changes nothing and saves nothing.
        for (Mod m : list) if (m.id.equals(id)) mod = m;
        if (mod == null) return;
        mod.enabled = enabled;
        // Only one game can be on at a time.
        if (enabled && mod.isGame())
            for (Mod m : list) if (m != mod && m.isGame()) m.enabled = false;
        save(c, list);
    }

    // The names of the enabled mods that are neither built in nor in the
    // catalog.
    public static List<String> unapprovedOn(Context c) {
        // The approved ids are the three built-in games plus every release catalog() offers, and
        // the translations of all of them.
        Set<String> approved =
                new HashSet<>(Arrays.asList(Mods.ECLIPSE.id, Mods.SUNBURN.id, Mods.TROPICAL_FREEZE.id));
        for (Release r : catalog(c)) approved.add(r.id);
        for (String id : new ArrayList<>(approved)) for (Release t : translations(id)) approved.add(t.id);
        List<String> bad = new ArrayList<>();
        for (Mod m : list(c))
            if (m.enabled && !approved.contains(m.id)) bad.add(m.name);
        return bad;
    }

    // The mods that cannot be on at the same time as this one.
    public static List<Mod> conflicts(Context c, Mod of) {
        List<Mod> out = new ArrayList<>();
        for (Mod m : list(c)) {
            if (m.id.equals(of.id) || !m.enabled) continue;
            // A mod on either side's incompatible list conflicts, and two games always conflict.
            if (of.incompatible.contains(m.id) || m.incompatible.contains(of.id)
                    || (of.isGame() && m.isGame())) out.add(m);
        }
        return out;
    }

    // Copies the example mod from the assets to the cache, where list()
    // finds it while the tour runs.
    static void tourStart(Context c) {
        File dst = new File(c.getCacheDir(), "tour/" + TOUR_ID);
        deleteTree(dst);
        dst.mkdirs();
        for (String file : new String[] {"mod.json", "icon.png", "preview.png"}) {
            try (InputStream in = c.getAssets().open("mods/example/" + file);
                    OutputStream out = new FileOutputStream(new File(dst, file))) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (IOException e) {
                // If any asset cannot be copied, sTour stays unset and the tour mod is not listed.
                return;
            }
        }
        // list() looks here while the tour runs.
        sTour = dst;
    }

    // The cache folder of the tour mod, while it runs.
    private static volatile File sTour;

    static void tourEnd(Context c) {
        // sTour is cleared before the folder is deleted, so list() stops looking there first.
        sTour = null;
        deleteTree(new File(c.getCacheDir(), "tour"));
    }

    public static Mod find(Context c, String id) {
        for (Mod m : list(c)) if (m.id.equals(id)) return m;
        return null;
    }

    // The rating the user gave, 0 when he did not: "id=stars;id=stars".
    public static int myRating(Context c, String id) {
        // Pieces without '=' and numbers that do not parse are skipped. A stored 9 is read as 5
        // and a negative one as 0.
        for (String piece : Settings.read(c).getOrDefault(RATINGS_KEY, "").split(";")) {
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).equals(id))
                try { return Math.max(0, Math.min(5, Integer.parseInt(piece.substring(eq + 1)))); }
                catch (NumberFormatException e) {}
        }
        return 0;
    }

    public static void setMyRating(Context c, String id, int stars) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> s = Settings.read(c);
        for (String piece : s.getOrDefault(RATINGS_KEY, "").split(";")) {
            int eq = piece.indexOf('=');
            // The old entry for this id and any piece without a name before '=' are dropped, so
            // the id appears at most once.
            if (eq <= 0 || piece.substring(0, eq).equals(id)) continue;
            sb.append(sb.length() > 0 ? ";" : "").append(piece);
        }
        // Zero or fewer stars removes the rating instead of storing it.
        if (stars > 0) sb.append(sb.length() > 0 ? ";" : "").append(id).append('=').append(stars);
        Map<String, String> w = Settings.read(c);
        w.put(RATINGS_KEY, sb.toString());
        Settings.write(c, w);
    }

    // The choices, by mod: "mod.option=value;mod.option=value".
    static Map<String, Map<String, String>> options(Context c) {
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        String current = Settings.read(c).getOrDefault(OPTIONS_KEY, "");
        for (String piece : current.split(";")) {
            int dot = piece.indexOf('.');
            int eq = piece.indexOf('=');
            // Both the mod part and the option id must be non-empty. "eclipse.hud=on" gives mod
            // "eclipse", option "hud" and value "on"; the split is at the first '.' and the first
            // '='.
            if (dot <= 0 || eq <= dot + 1) continue;
            Map<String, String> m = all.get(piece.substring(0, dot));
            if (m == null) all.put(piece.substring(0, dot), m = new LinkedHashMap<>());
            m.put(piece.substring(dot + 1, eq), piece.substring(eq + 1));
        }
        return all;
    }

    public static void setOption(Context c, Mod mod, Option opt, String value) {
        // The value is lowercased and cleaned like an id, so "On Top" is stored as "on-top".
        mod.state.put(opt.id, cleanId(value));
        // Rewrites the whole list from the state in memory.
        Map<String, Map<String, String>> all = options(c);
        // Only this mod's map is replaced. The other mods' saved choices are written back as they
        // were read.
        all.put(mod.id, mod.state);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> e : all.entrySet())
            for (Map.Entry<String, String> v : e.getValue().entrySet()) {
                if (sb.length() > 0) sb.append(';');
                sb.append(e.getKey()).append('.').append(v.getKey()).append('=').append(v.getValue());
            }
        Map<String, String> s = Settings.read(c);
        s.put(OPTIONS_KEY, sb.toString());
        Settings.write(c, s);
    }

    // The toggles and choices with an id of the enabled mods, for the game:
    // "mod.option=value;mod.option=value".
    public static String optionsForGame(Context c) {
        StringBuilder sb = new StringBuilder();
        for (Mod m : list(c)) {
            if (!m.enabled) continue;
            for (Option o : m.allOptions()) {
                // Pages, links and options without an id are left out. The value is the user's
                // pick or the default.
                if (o.id.isEmpty() || !(o.isToggle() || o.isChoice())) continue;
                if (sb.length() > 0) sb.append(';');
                sb.append(m.id).append('.').append(o.id).append('=').append(m.value(o));
            }
        }
        return sb.toString();
    }

    // A text in the loaded language ("name_de"), else the plain one ("name").
    static String loc(JSONObject o, String key, String fallback) {
        String lang = L.loaded();
        String localized = lang.isEmpty() ? "" : o.optString(key + "_" + lang, "");
        return localized.isEmpty() ? o.optString(key, fallback) : localized;
    }

    // The options of a mod, recursively: pages bring theirs.
    static List<Option> parseOptions(JSONArray arr) {
        List<Option> out = new ArrayList<>();
        // A missing array gives an empty list, not null.
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Option opt = new Option();
            // type defaults to "toggle" when it is absent.
            opt.type = o.optString("type", "toggle");
            opt.id = cleanId(o.optString("id", ""));
            opt.label = loc(o, "label", opt.id);
            opt.text = loc(o, "text", "");
            opt.url = o.optString("url", "");
            opt.folder = cleanPath(o.optString("folder", ""));
            opt.image = new File(o.optString("image", "")).getName();
            Object d = o.opt("default");
            opt.def = d instanceof Boolean ? ((Boolean) d ? "1" : "0")
                    : d != null ? cleanId(d.toString()) : "";
            JSONArray vals = o.optJSONArray("values");
            if (vals != null) for (int j = 0; j < vals.length(); j++) {
                JSONObject v = vals.optJSONObject(j);
                Value value = new Value();
                // A plain string in "values" serves as both the id (cleaned) and the label.
                if (v == null) { value.id = cleanId(vals.optString(j)); value.label = vals.optString(j); }
                    else { value.id = cleanId(v.optString("id", "")); value.label = loc(v, "label", value.id);
                        value.folder = cleanPath(v.optString("folder", ""));
                        value.image = new File(v.optString("image", "")).getName();
                        value.translator = v.optString("translator", ""); }
                // Values whose id cleans to "" are dropped.
                if (!value.id.isEmpty()) opt.values.add(value);
            }
            // A choice without a default starts on its first value.
            if (opt.isChoice() && opt.def.isEmpty() && !opt.values.isEmpty())
                opt.def = opt.values.get(0).id;
            // Children are parsed before the id check below, so a toggle or choice dropped for
            // lacking an id takes its nested options with it.
            opt.options.addAll(parseOptions(o.optJSONArray("options")));
            // Toggles and choices need an id; pages and links do not.
            if (!(opt.isToggle() || opt.isChoice()) || !opt.id.isEmpty()) out.add(opt);
        }
        return out;
    }

    // A relative path of a mod: only normal names, never the parent folder.
    static String cleanPath(String path) {
        if (path == null) return "";
        StringBuilder sb = new StringBuilder();
        // For example, "..\\gfx/./hud" becomes "gfx/hud". Null, or a path of only dots and
        // slashes, gives "".
        for (String part : path.replace('\\', '/').split("/"))
            if (!part.isEmpty() && !part.equals(".") && !part.equals("..")) {
                if (sb.length() > 0) sb.append('/');
                sb.append(part);
            }
        return sb.toString();
    }

    static Mod read(File dir) {
        Mod m = new Mod();
        m.dir = dir;
        m.id = dir.getName();
        File json = new File(dir, "mod.json");
        // Any exception while reading or parsing mod.json makes the folder count as no mod.
        // Without mod.json, a folder counts only if it has files, textures or a frame overlay.
        if (json.isFile()) try {
            JSONObject o = new JSONObject(readText(json));
            // The id from mod.json wins over the folder name. Without one, the folder name is
            // used, cleaned the same way.
            m.id = cleanId(o.optString("id", dir.getName()));
            m.name = loc(o, "name", "");
            m.version = o.optString("version", "");
            m.author = o.optString("author", "");
            m.description = loc(o, "description", "");
            m.image = new File(o.optString("image", "")).getName();
            m.code = o.optBoolean("code", false);
            m.game = o.optBoolean("game", false);
            m.discId = o.optString("disc_id", "");
            m.icon = o.optString("icon", "");
            m.preview = o.optString("preview", "");
            m.update = o.optString("update", "");
            m.rating = (float) o.optDouble("rating", -1);
            try {
                String c = o.optString("author_color", "");
                // The alpha bits are forced to 0xFF, so "#80FF0000" is drawn as opaque red.
                if (!c.isEmpty()) m.authorColor = Color.parseColor(c) | 0xFF000000;
            } catch (IllegalArgumentException ignored) {}
            m.options.addAll(parseOptions(o.optJSONArray("options")));
            JSONArray inc = o.optJSONArray("incompatible");
            if (inc != null) for (int i = 0; i < inc.length(); i++)
                m.incompatible.add(cleanId(inc.optString(i)));
            JSONArray req = o.optJSONArray("requires");
            if (req != null) for (int i = 0; i < req.length(); i++)
                m.requires.add(cleanId(req.optString(i)));
        } catch (Exception e) { return null; }
        else if (m.files() == null && m.textures() == null && m.frame() == null) return null;
        if (m.id.isEmpty()) return null;
        // The name falls back to the id.
        if (m.name == null || m.name.isEmpty()) m.name = m.id;
        return m;
    }

    // An id that is also a safe folder name.
    static String cleanId(String s) {
        // For example, " My Mod! " becomes "my-mod-" and "..hidden" becomes "hidden". Leading dots
        // and hyphens are stripped, and a result of "" makes read() reject the mod.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "-")
                .replaceAll("^[.-]+", "");
    }

    // The requires of a mod that are not turned on before it in the list.
    public static List<String> missing(Mod m, List<Mod> all) {
        List<String> out = new ArrayList<>();
        for (String r : m.requires) {
            boolean ok = false;
            for (Mod other : all)
                if (other.id.equals(r) && other.enabled && all.indexOf(other) < all.indexOf(m)) ok = true;
            if (!ok) out.add(r);
        }
        return out;
    }

    // Deletes one mod's folder.
    public static boolean delete(Mod m) {
        return deleteTree(m.dir);
    }

    // The space a folder takes.
    public static long size(File f) {
        if (f.isFile()) return f.length();
        long total = 0;
        File[] children = f.listFiles();
        // listFiles() is null for a missing folder, so a missing path has size 0.
        if (children != null) for (File c : children) total += size(c);
        return total;
    }

    // What downloads and imports leave behind: the downloads folder, the
    // cached pictures, the update zip and unfinished .tmp files.
    private static List<File> leftoverFiles(Context c) {
        List<File> out = new ArrayList<>();
        out.add(new File(dir(c), ".downloads"));
        out.add(new File(c.getCacheDir(), "mod-pictures"));
        out.add(new File(c.getCacheDir(), "mod-update.zip"));
        File[] pieces = dir(c).listFiles();
        // This collects unfinished imports at the top of the mods folder and in the "hd" folder of
        // the eclipse mod.
        if (pieces != null) for (File d : pieces) if (d.getName().endsWith(".tmp")) out.add(d);
        pieces = new File(new File(dir(c), Mods.ECLIPSE.id), "hd").listFiles();
        if (pieces != null) for (File d : pieces) if (d.getName().endsWith(".tmp")) out.add(d);
        return out;
    }

    public static long leftovers(Context c) {
        long total = 0;
        for (File d : leftoverFiles(c)) total += size(d);
        return total;
    }

    public static void deleteLeftovers(Context c) {
        for (File d : leftoverFiles(c)) deleteTree(d);
    }

    // Off with everything: the folder and the settings.
    public static void uninstallAll(Context c) {
        File[] rest = dir(c).listFiles();
        if (rest != null) for (File m : rest) deleteTree(m);
        Map<String, String> s = Settings.read(c);
        s.remove(KEY);
        // The ratings are kept.
        s.remove(OPTIONS_KEY);
        Settings.write(c, s);
    }

    // Deletes a file, or a folder with all it holds.
    private static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        // Children go first because File.delete() fails on a non-empty folder. The result comes
        // only from the top delete, so it is also false when f did not exist.
        if (children != null) for (File c : children) deleteTree(c);
        return f.delete();
    }

    // The last enabled mod that brings a game.
    public static Mod activeGame(Context c) {
        Mod game = null;
        for (Mod m : list(c))
            if (m.enabled && (m.image() != null || m.gameFiles())) game = m;
        return game;
    }

    // Whether this build supports mods that bring code.
    public static boolean codeBuiltIn(Context c) {
        return c.getResources().getBoolean(R.bool.code_mods);
    }

    // The downloaded catalog of releases.
    static File catalogFile(Context c) {
        return new File(c.getFilesDir(), "catalog.json");
    }

    // The built-in releases and those of the catalog.
    private static final List<Release> RELEASES;
    private static long sCatalogTime = -1;

    static synchronized void loadCatalog(Context c) {
        File f = catalogFile(c);
        long t = f.isFile() ? f.lastModified() : 0;
        // sCatalogTime starts at -1, so the first call always loads. After that the file is parsed
        // again only when its modification time changes. A time of 0 stands for no file and gives
        // the built-ins alone.
        if (t == sCatalogTime) return;
        sCatalogTime = t;
        // The built-in releases first; the catalog adds to them.
        List<Release> list = new ArrayList<>(
                Arrays.asList(ECLIPSE, ECLIPSE_DE, SUNBURN, TROPICAL_FREEZE));
        if (t != 0) try {
            String text = readText(f);
            JSONArray arr = new JSONObject(text).optJSONArray("releases");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                Release r = Release.from(arr.getJSONObject(i));
                if (r == null) continue;
                // A catalog entry replaces the built-in one with the same id.
                for (int j = list.size() - 1; j >= 0; j--)
                    if (list.get(j).id.equals(r.id)) list.remove(j);
                // Every id ends up once: a later entry removes both a built-in and an earlier
                // catalog entry with the same id, and its own copy goes to the end.
                list.add(r);
            }
        } catch (Exception e) { /* a damaged catalog.json keeps what was read so far */ }
        // The list is built aside and swapped in under the class lock, so release(), catalog() and
        // the others never see it half filled.
        RELEASES.clear();
        RELEASES.addAll(list);
    }

    // A release by id, or null.
    public static synchronized Release release(String id) {
        for (Release r : RELEASES) if (r.id.equals(id)) return r;
        return null;
    }

    // The games to offer: no translations, and code mods only where this
    // build supports them.
    public static List<Release> catalog(Context c) {
        loadCatalog(c);
        List<Release> out = new ArrayList<>();
        synchronized (Mods.class) {
            for (Release r : RELEASES)
                if (r.base.isEmpty() && (!r.code || codeBuiltIn(c))) out.add(r);
        }
        return out;
    }

    // Whether the release is installed with its game.
    public static boolean installed(Context c, Release r) {
        Mod m = find(c, r.id);
        // Being in the mod list is not enough: the mod must also bring an image or game files.
        return m != null && (m.image() != null || m.gameFiles());
    }

    // The translations of a game.
    public static List<Release> translations(String id) {
        List<Release> out = new ArrayList<>();
        synchronized (Mods.class) {
            for (Release r : RELEASES) if (r.base.equals(id)) out.add(r);
        }
        return out;
    }

    // The release whose patch has this file name.
    public static Release pickedPatch(String fileName) {
        synchronized (Mods.class) {
            for (Release r : RELEASES)
                if (r.patch != null && !r.patch.isEmpty() && r.patch
                        .substring(r.patch.lastIndexOf('/') + 1).equalsIgnoreCase(fileName))
                    return r;
        }
        return null;
    }

    // The release without download addresses whose file has this size.
    public static Release pickedOfSize(long bytes) {
        synchronized (Mods.class) {
            // Only releases without urls are considered. With several of equal size, the first in
            // RELEASES wins.
            for (Release r : RELEASES) if (r.urls.length == 0 && r.size == bytes) return r;
        }
        return null;
    }

    // The absolute paths of the folders the enabled mods add to the disc.
    public static String discFolders(Context c) {
        StringBuilder sb = new StringBuilder();
        for (Mod m : list(c)) {
            if (!m.enabled) continue;
            List<File> folders = new ArrayList<>();
            // The mod folder itself is passed, not files(). A mod whose files make up the game
            // (gameFiles) is left out here.
            if (m.files() != null && !m.gameFiles()) folders.add(m.dir);
            for (File f : m.optionFolders()) {
                // Only option folders with files or overlay in them.
                if (new File(f, "files").isDirectory() || new File(f, "overlay").isDirectory())
                    folders.add(f);
            }
            for (File f : folders) {
                if (sb.length() > 0) sb.append(';');
                sb.append(f.getAbsolutePath());
            }
        }
        return sb.toString();
    }

    // The extra Dolphin texture folders: the enabled mods that bring any,
    // and the option folders they switch on.
    public static List<String> textureFolders(Context c) {
        List<String> out = new ArrayList<>();
        for (Mod m : list(c)) {
            if (!m.enabled) continue;
            if (m.textures() != null) out.add(m.textures().getAbsolutePath());
            for (File f : m.optionFolders())
                if (new File(f, "textures").isDirectory())
                    out.add(new File(f, "textures").getAbsolutePath());
        }
        return out;
    }

    // Mod pack: mod.json somewhere inside the zip. If none is found, but the
    // file contains Dolphin textures (tex1_*.png or .dds, any subfolder), it
    // is imported as a textures mod: "name.zip" becomes the mod, the textures
    // keep their subfolders under textures/. The file is read straight from
    // the uri.
    public static Mod importZip(Context c, Uri uri, Progress p) throws IOException {
        String root = findPrefix(c, uri);
        boolean textures = root == null && isTexturePack(c, uri);
        if (textures) root = "";
        else if (root == null) throw new IOException(
                L.t("This is not a mod package: there is no mod.json in it."));
        File dir = dir(c);
        dir.mkdirs();
        // The import is unpacked under a ".tmp" name, which list() skips and leftoverFiles()
        // collects, so a half-written package never shows up as a mod. The deleteTree first clears
        // one left by an earlier attempt.
        File tmp = new File(dir, "import.tmp");
        deleteTree(tmp);
        tmp.mkdirs();
        try (Counting in = new Counting(c.getContentResolver().openInputStream(uri));
                ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zip.getNextEntry()) != null) {
                if (p.cancelled())
                    throw new IOException(L.t("Cancelled."));
                // in.read counts the compressed bytes taken from the uri, ZipInputStream's
                // read-ahead included. This lets progress be compared with sizeOf() rather than
                // with the unpacked sizes.
                p.step(in.read);
                String name = e.getName().replace('\\', '/');
                // With a "pack/" root, entries outside that folder are dropped and the rest lose
                // the prefix. A textures import uses "" and keeps every entry.
                if (!name.startsWith(root)) continue;
                String rel = name.substring(root.length());
                if (rel.isEmpty()) continue;
                if (textures) {
                    if (e.isDirectory() || !isTexture(rel)) continue;
                    rel = "textures/" + rel;
                }
                // The canonical check appends the separator so that a sibling such as
                // "import.tmpx/..." does not count as being inside "import.tmp".
                File out = new File(tmp, rel);
                // A package that tries to write outside its folder.
                if (!out.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator))
                    throw new IOException(L.t(
                            "The package has a file outside its folder: %s", e.getName()));
                if (e.isDirectory()) out.mkdirs();
                else {
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        int n;
                        while ((n = zip.read(buf)) > 0) { os.write(buf, 0, n); p.step(in.read); }
                    }
                }
            }
        } catch (IOException ex) {
            deleteTree(tmp);
            throw ex;
        }
        if (textures) {
            // A textures mod gets a mod.json named after the file.
            String name = displayName(c, uri).replaceAll("(?i)\\.zip$", "");
            JSONObject o = new JSONObject();
            try { o.put("id", cleanId(name)).put("name", name.replace('_', ' ')); }
            catch (JSONException ignored) {}
            try (OutputStream os = new FileOutputStream(new File(tmp, "mod.json"))) {
                os.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        Mod mod = read(tmp);
        if (mod == null) {
            deleteTree(tmp);
            throw new IOException(L.t(
                    "The package's mod.json cannot be read, or it has no id."));
        }
        // The final folder name is the id from mod.json after cleanId, not the zip's folder name.
        // An installed mod with the same id is deleted and replaced.
        File target = new File(dir, mod.id);
        deleteTree(target);
        if (!tmp.renameTo(target)) {
            deleteTree(tmp);
            throw new IOException(L.t("Cannot move the mod into its folder."));
        }
        mod.dir = target;
        return mod;
    }

    // Textures only: unpacks the tex1_* files the zip has, anywhere, into the
    // given folder, replacing what it had.
    public static int importTextures(Context c, Uri uri, File target, Progress p) throws IOException {
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        deleteTree(tmp);
        tmp.mkdirs();
        int n = 0;
        try (Counting in = new Counting(c.getContentResolver().openInputStream(uri));
                ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zip.getNextEntry()) != null) {
                if (p.cancelled())
                    throw new IOException(L.t("Cancelled."));
                p.step(in.read);
                String name = e.getName().replace('\\', '/');
                if (e.isDirectory() || !isTexture(name)) continue;
                // cleanPath drops "..", "." and empty parts. An entry that still resolves outside
                // tmp is skipped here, rather than failing the whole import as in importZip.
                File out = new File(tmp, cleanPath(name));
                if (!out.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator))
                    continue;
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int r;
                    while ((r = zip.read(buf)) > 0) { os.write(buf, 0, r); p.step(in.read); }
                }
                n++;
            }
            if (n == 0) {
                deleteTree(tmp);
                throw new IOException(L.t(
                        "There are no Dolphin textures (tex1_….png or .dds) in this file."));
            }
        } catch (IOException | IllegalArgumentException e) {
            deleteTree(tmp);
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException(L.t("This is not a .zip file."));
        }
        // The old folder is only removed after every texture was unpacked, so a cancelled or
        // failed import leaves the previous textures in place.
        deleteTree(target);
        if (!tmp.renameTo(target)) {
            deleteTree(tmp);
            throw new IOException(L.t("Cannot move the textures into their folder."));
        }
        return n;
    }

    // A Dolphin texture: tex1_….png or .dds, in any folder.
    private static boolean isTexture(String name) {
        String f = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return f.startsWith("tex1_") && (f.endsWith(".png") || f.endsWith(".dds"));
    }

    // Whether one of the first 200 entries of the zip is a Dolphin texture.
    private static boolean isTexturePack(Context c, Uri uri) throws IOException {
        try (InputStream in = c.getContentResolver().openInputStream(uri);
                ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            // At most 200 entries are examined, so a pack whose first texture comes later is not
            // recognised.
            for (int seen = 0; (e = zip.getNextEntry()) != null && seen < 200; seen++)
                if (!e.isDirectory() && isTexture(e.getName().replace('\\', '/'))) return true;
            return false;
        } catch (IllegalArgumentException e) {
            throw new IOException(L.t("This is not a .zip file."));
        }
    }

    // The size the content provider reports, or -1 when it does not say.
    static long sizeOf(Context c, Uri uri) {
        try (Cursor cu = c.getContentResolver().query(uri,
                new String[] {OpenableColumns.SIZE}, null, null, null)) {
            if (cu != null && cu.moveToFirst() && !cu.isNull(0)) return cu.getLong(0);
        } catch (Exception ignored) {}
        return -1;
    }

    // "5 % · 0.4 of 7.7 GB" when the total is known, the GB on their
    // own otherwise.
    static String progressText(long read, long total) {
        // For example, 400000000 read of 7700000000 gives "5 %  ·  0.4 of 7.7 GB". The percent is
        // capped at 100 when more was read than the total given.
        String gb = String.format(Locale.ROOT, "%.1f", read / 1e9);
        return total <= 0
                ? String.format(Locale.ROOT, "%s GB", gb)
                : String.format(Locale.ROOT, "%d %%  ·  %s of %.1f GB",
                        Math.min(100, read * 100 / total), gb, total / 1e9);
    }

    // The name the user saw when picking the file.
    static String displayName(Context c, Uri uri) {
        try (Cursor cu = c.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cu != null && cu.moveToFirst() && !cu.isNull(0)) return cu.getString(0);
        } catch (Exception ignored) {}
        String p = uri.getLastPathSegment();
        // Without a display name, the last part of the uri path is used, or "textures" when there
        // is none.
        return p != null ? p.substring(p.lastIndexOf('/') + 1) : "textures";
    }

    // Counts the bytes actually read, buffers included.
    static final class Counting extends FilterInputStream {
        long read;
        Counting(InputStream in) { super(in); }
        @Override public int read() throws IOException {
            int b = super.read();
            // Only bytes actually delivered count; -1 at the end of the stream adds nothing.
            if (b >= 0) read++;
            return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) read += n;
            return n;
        }
    }

    // Receives the progress of an import and says whether to stop it.
    public interface Progress {
        void step(long read);
        boolean cancelled();
    }

    private static String findPrefix(Context c, Uri uri) throws IOException {
        String prefix = null;
        try (ZipInputStream zip = new ZipInputStream(c.getContentResolver().openInputStream(uri))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String name = e.getName().replace('\\', '/');
                if (!name.endsWith(JSON)) continue;
                // p is the part before "mod.json", trailing slash included. "mod.json" gives ""
                // and "pack/mod.json" gives "pack/". "a/b/mod.json" gives "a/b/" and "xmod.json"
                // gives "x"; both are skipped below because their only slash is not the last
                // character.
                String p = name.substring(0, name.length() - JSON.length());
                // Only a mod.json at the root or in a top folder counts.
                if (!p.isEmpty() && (p.indexOf('/') != p.length() - 1 || p.length() <= 1)) continue;
                // The shortest prefix wins, so a root mod.json ("") beats any "pack/" one. Null
                // means there is no usable mod.json.
                if (prefix == null || p.length() < prefix.length()) prefix = p; // the shallowest
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(L.t("This is not a .zip file."));
        }
        return prefix;
    }

    private static final String JSON = "mod.json";

    private static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            // At most 1 MiB (1 << 20 bytes) is read, and a longer file is cut there.
            byte[] b = new byte[(int) Math.min(f.length(), 1 << 20)];
            int read = 0;
            while (read < b.length) {
                int n = in.read(b, read, b.length - read);
                if (n <= 0) break;
                read += n;
            }
            // Only the bytes that arrived are decoded, as UTF-8.
            return new String(b, 0, read, StandardCharsets.UTF_8);
        }
    }

    // The releases built into the app.
    public static final Release ECLIPSE = new Release("eclipse", "Super Mario Eclipse",
            "v1.1.0", "Eclipse Team", "New stages, characters and challenges: a whole new adventure.",
            "https://gamebanana.com/mods/536309",
            new String[] {
                "https://sms-eclipse.downloads.example/files/super_mario_eclipse_v110.7z",
                "https://gamebanana.com/dl/1729332"},
            "super_mario_eclipse_v110.7z", 892257115L, "37c1805ab88b2a3bb2a96bcdf6884433",
            "patches/v1.1.0.xdelta", "0c6d2edae9fdf40dfc410ff1623e4119",
            "caa546309e0443f7b47632b040a250d7", 1459978240L,
            "Super Mario Eclipse v1.1.0.iso", true);

    public static final Release ECLIPSE_DE = new Release("eclipse-de",
            "Super Mario Eclipse (Deutsch)", "v1.1.0", "Eclipse Team",
            "New stages, characters and challenges: a whole new adventure.",
            "https://gamebanana.com/mods/666102", new String[0],
            "super_mario_eclipse_v110_de_e0349.7z", 904477530L, "394a610f2e568e281129f281947eef2d",
            "patches/v1.1.0 DE.xdelta", "0c6d2edae9fdf40dfc410ff1623e4119",
            "620ee2e30428ee38148b5041306b0b71", 1459978240L,
            "Super Mario Eclipse v1.1.0 DE.iso", true);

    public static final Release SUNBURN = new Release("sunburn", "Super Mario Sunburn",
            "v2.0", "Eclipse Team", "Open world, missions in any order, no boot out of the stages.",
            "https://gamebanana.com/mods/149607", new String[0],
            "super_mario_sunburn_v2.7z", 721112565L, "3dbe6007bf155ee133e2ec324c0a90d7",
            "patches/console.xdelta", "0c6d2edae9fdf40dfc410ff1623e4119",
            "04d9abf76675adcfaa6aa1dde6c40215", 1459978240L,
            "Super Mario Sunburn v2.0.iso", true);

    public static final Release TROPICAL_FREEZE = new Release("tropicalfreeze",
            "Super Mario Tropical Freeze", "v1.3", "Super Mario Elements",
            "Isle Delfino frozen over: icy floors, fog and new music.",
            "https://gamebanana.com/mods/641352", new String[0],
            "patch_and_read_me_ef4fe.zip", 1127513020L, "9108ef1b774eb6623a94d3daa3620047",
            "PATCH and READ ME/Super Mario Sunshine Tropical Freeze 1.3.xdelta",
            "0c6d2edae9fdf40dfc410ff1623e4119", "9c40b2edf3dcabdc445b52ae2d42efb5",
            1459978240L, "Super Mario Tropical Freeze v1.3.iso", true);

    // The details of the built-in releases the constructor does not take,
    // then the list that starts with them.
    static {
        // This block must stay below the four Release constants. Static initialisers run in text
        // order, so a RELEASES list built earlier would hold nulls.
        ECLIPSE.rating = 4;
        ECLIPSE.icon = "asset:mods/eclipse-disc.png";
        ECLIPSE_DE.base = "eclipse";
        ECLIPSE_DE.language = "Deutsch";
        ECLIPSE_DE.credits = "German Translation Team";
        SUNBURN.credits = "SampleModder, Eclipse Team";
        SUNBURN.preview = "https://images.gamebanana.com/img/ss/mods/6505bdb7694a8.jpg";
        SUNBURN.icon = "asset:mods/sunburn-disc.png";
        SUNBURN.incompatible = new String[] {"eclipse"};
        SUNBURN.overlay = true;
        SUNBURN.about = "Super Mario Sunburn makes Super Mario Sunshine play more like Super Mario 64, with many improvements on top:\n\n* An open world: travel freely from stage to stage.\n* Several missions at once: collect the shines in any order.\n* No boot out: a shine does not always end the visit.\n* Autosave: no more saving with blue coins.\n* Every mission can give its 100 coins: 30 to 60 more coins in each stage.\n* Fixes for collision and many bugs.\n* New Game Plus and a real reward for all 120 shines.";
        TROPICAL_FREEZE.credits = "Super Mario Elements";
        TROPICAL_FREEZE.rating = 4;
        TROPICAL_FREEZE.preview = "https://images.gamebanana.com/img/ss/mods/694acca3d702d.jpg";
        TROPICAL_FREEZE.icon = "asset:mods/tropicalfreeze-disc.png";
        TROPICAL_FREEZE.incompatible = new String[] {"eclipse", "sunburn"};
        TROPICAL_FREEZE.overlay = true;
        TROPICAL_FREEZE.winterFrame = true;
        TROPICAL_FREEZE.about = "Super Mario Tropical Freeze turns Isle Delfino into a frozen island:\n\n* New maps, models, music and movies.\n* Icy floors to slide on.\n* Fog over the stages.";
        // These are the same four built-ins loadCatalog() starts from. loadCatalog() keeps this
        // list object and only replaces its contents.
        RELEASES = new ArrayList<>(Arrays.asList(ECLIPSE, ECLIPSE_DE, SUNBURN, TROPICAL_FREEZE));
    }

    public static final class Release {
        public final String id, name, version, author, description, page;
        public final String[] urls;
        public final String file;
        public final long size;
        public final String md5;
        public final String patch;
        public final String sourceMd5, resultMd5;
        public final long imageSize;
        public final String image;
        public final boolean code;
        public String base = "";        // empty for games, the game's id for translations
        public boolean overlay;
        public String language = "";
        public String credits = "";
        public boolean tested = true;
        public float rating = -1;       // -1 when there is none
        public String icon = "";        // built-in ones live in the assets
        public String preview = "";     // a picture address
        public boolean winterFrame;
        public String about = "";       // the long description
        public String[] incompatible = new String[0];

        Release(String id, String name, String version, String author, String description, String page,
                String[] urls, String file, long size, String md5, String patch, String sourceMd5,
                String resultMd5, long imageSize, String image, boolean code) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.author = author;
            this.description = description;
            this.page = page;
            this.urls = urls;
            this.file = file;
            this.size = size;
            this.md5 = md5;
            this.patch = patch;
            this.sourceMd5 = sourceMd5;
            this.resultMd5 = resultMd5;
            this.imageSize = imageSize;
            this.image = image;
            this.code = code;
        }

        boolean isEclipse() { return id.equals("eclipse") || base.equals("eclipse"); }

        // One release of the catalog, or null when it lacks what it needs.
        // Whatever is missing comes from the built-in copy with the same id.
        static Release from(JSONObject o) {
            String id = cleanId(o.optString("id", ""));
            JSONArray a = o.optJSONArray("urls");
            String[] urls = new String[a != null ? a.length() : 0];
            for (int i = 0; i < urls.length; i++) urls[i] = a.optString(i);
            Release r = new Release(id, o.optString("name", id), o.optString("version", ""),
                    o.optString("author", ""), o.optString("description", ""), o.optString("page", ""),
                    urls, new File(o.optString("file", "")).getName(), o.optLong("size", 0),
                    o.optString("md5", ""), o.optString("patch", ""), o.optString("sourceMd5", ""),
                    o.optString("resultMd5", ""), o.optLong("imageSize", 0),
                    new File(o.optString("image", "")).getName(), o.optBoolean("code", false));
            // A catalog entry is dropped when it lacks an id, an image name, a positive size or a
            // 32-character md5. file and image keep only their last path part.
            if (id.isEmpty() || r.image.isEmpty() || r.size <= 0 || r.md5.length() != 32) return null;
            r.base = cleanId(o.optString("base", ""));
            r.overlay = o.optBoolean("overlay", false);
            r.language = o.optString("language", "");
            r.credits = o.optString("credits", "");
            r.tested = o.optBoolean("tested", true);
            r.rating = (float) o.optDouble("rating", -1);
            r.icon = o.optString("icon", "");
            r.preview = o.optString("preview", "");
            r.about = o.optString("about", "");
            JSONArray inc = o.optJSONArray("incompatible");
            if (inc != null) {
                r.incompatible = new String[inc.length()];
                for (int i = 0; i < inc.length(); i++) r.incompatible[i] = cleanId(inc.optString(i));
            }
            for (Release built : new Release[] {ECLIPSE, ECLIPSE_DE, SUNBURN, TROPICAL_FREEZE})
                if (built.id.equals(id)) {
                    if (r.icon.isEmpty()) r.icon = built.icon;
                    if (r.preview.isEmpty()) r.preview = built.preview;
                    if (r.about.isEmpty()) r.about = built.about;
                    if (r.incompatible.length == 0) r.incompatible = built.incompatible;
                    if (r.credits.isEmpty()) r.credits = built.credits;
                    if (r.rating < 0) r.rating = built.rating;
                    // Built-in values fill only what the catalog leaves empty. The built-in copy
                    // can switch overlay on but never off.
                    if (built.overlay) r.overlay = true;
                }
            return r;
        }
    }
}
