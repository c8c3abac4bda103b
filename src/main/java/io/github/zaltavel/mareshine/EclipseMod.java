/*
 * Manages one bundled mod whose game images come in several language releases kept together in one
 * folder. write builds that folder's mod.json from whichever release images are on disk, and adds
 * a disc picture copied from assets or an icon decoded from the image's banner. migrate moves
 * images out of older per-translation folders into this layout. versions.json in the same folder
 * records version and image per release id, and installed and delete update it and then call write
 * so mod.json matches the files present.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class EclipseMod {
    private EclipseMod() {}
    static final String ID = "eclipse";
    /**
     * Stored as app_rev in mod.json; migrate regenerates mod.json when the stored value is lower.
     */
    static final int REV = 4;
    static final String TEXTURES_PAGE = "https://github.com/example-user/SuperMarioEclipse-TexturePacks/releases";
    static final String HD = "hd";
    static final String LANGUAGE = "language";
    static final String PREVIEW = "https://images.gamebanana.com/img/ss/mods/66c9f280640aa.jpg";
    static final String ABOUT = "Super Mario Eclipse is the long-awaited return to Isle Delfino. As one of the most ambitious Mario fan projects ever created, this ROM hack offers a massive adventure full of new discoveries.\n"
            + "The original 120 Shines have been modified for a unique, open-world experience and seamlessly woven into an expanded storyline. The project introduces a wide range of brand-new content and quality-of-life upgrades:\n\n"
            + "* 240 Shine Sprites: 120 completely new Shines to collect alongside overhauled original missions.\n"
            + "* Multiple Playable Characters: Play as Mario, Luigi, Il Piantissimo, and other secret characters, each featuring unique movement mechanics.\n"
            + "* New Movement Styles: Experience smoother gameplay with expanded movesets, including the iconic long jump.\n"
            + "* Enhanced Gameplay Engine: Play seamlessly without getting kicked out of worlds upon collecting a Shine, paired with drastically reduced loading times.\n"
            + "* New Bosses & Custom Soundtrack: Challenge entirely new custom bosses accompanied by an original, dynamic music score.\n"
            + "* Hand-Animated Cutscenes: Immerse yourself in an expanded story brought to life through custom animations.";
    /**
     * Reads app_rev from a JSON file; a missing file, unreadable text or a missing key all give 0,
     * which counts as older than any positive REV.
     */
    private static int rev(File json) {
        try { return new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8))
                .optInt("app_rev", 0); }
        catch (Exception e) { return 0; }
    }
    static File dir(Context c) { return new File(Mods.dir(c), ID); }
    /**
     * The base release comes first and translations for this id follow, so when the base image is
     * on disk write picks it as the cover image.
     */
    static List<Mods.Release> languages() {
        List<Mods.Release> out = new ArrayList<>();
        out.add(Mods.ECLIPSE);
        out.addAll(Mods.translations(ID));
        return out;
    }
    static String languageName(Mods.Release r) { return r.language.isEmpty() ? "English" : r.language; }
    /**
     * Releases with an empty base map to "en" and all others use their own id; installed uses the
     * same value to select the language option, so it must match the ids write puts in the choice
     * values.
     */
    static String valueId(Mods.Release r) { return r.base.isEmpty() ? "en" : r.id; }
    /**
     * A release counts as installed only when its image file exists in the mod folder.
     */
    static boolean has(Context c, Mods.Release r) {
        return new File(dir(c), r.image).isFile();
    }
    /**
     * Returns false and writes nothing when no release image is present; otherwise rewrites
     * mod.json and may create disc.png or icon.png.
     */
    static boolean write(Context c) throws Exception {
        File root = dir(c);
        JSONArray languageValues = new JSONArray();
        Mods.Release first = null;
        // Only releases present on disk become language choices, and the first one found supplies
        // the mod's image.
        for (Mods.Release r : languages()) {
            if (!has(c, r)) continue;
            if (first == null) first = r;
            languageValues.put(new JSONObject().put("id", valueId(r)).put("label", languageName(r))
                    .put("image", r.image).put("translator", r.credits));
        }
        if (first == null) return false;
        Mods.Release game = Mods.ECLIPSE;
        JSONArray options = new JSONArray()
                .put(new JSONObject().put("type", "choice").put("id", LANGUAGE).put("label", "Language")
                        .put("values", languageValues))
                .put(new JSONObject().put("type", "toggle").put("id", HD).put("label", "HD Textures")
                        .put("folder", HD))
                .put(new JSONObject().put("type", "link").put("label", "Website").put("url", game.page));
        JSONObject json = new JSONObject().put("id", ID).put("name", game.name)
                .put("version", game.version).put("author", game.author).put("author_color", "#46E06A")
                .put("description", ABOUT).put("image", first.image).put("code", game.code)
                .put("incompatible", new JSONArray().put("sunburn")).put("app_rev", REV)
                .put("page", game.page).put("rating", game.rating).put("preview", PREVIEW)
                .put("options", options);
        // The asset copy runs on every call and overwrites disc.png; if opening or copying fails,
        // the partial file is deleted so the isFile checks below fall through to the icon.
        File disc = new File(root, "disc.png");
        try (InputStream in = c.getAssets().open(DISC_ASSET);
             OutputStream out = new FileOutputStream(disc)) {
            byte[] buf = new byte[1 << 15]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            disc.delete();
        }
        File icon = new File(root, "icon.png");
        // The banner is decoded only when neither picture exists, so an icon made once is reused;
        // a null banner leaves the mod without an icon key.
        if (!disc.isFile() && !icon.isFile()) {
            Bitmap banner = banner(new File(root, first.image));
            if (banner != null) try (OutputStream out = new FileOutputStream(icon)) {
                banner.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // disc.png wins over icon.png when both exist.
        if (disc.isFile()) json.put("icon", "disc.png");
        else if (icon.isFile()) json.put("icon", "icon.png");
        try (OutputStream out = new FileOutputStream(new File(root, "mod.json"))) {
            out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /**
     * The settings string is searched for ";id:1", and the leading ";" lets the first entry match
     * the same pattern as later ones. Each translation image found in its old folder is moved in,
     * and the old folder is removed only after a successful rename.
     */
    static void migrate(Context c) {
        String state = ";" + Settings.read(c).getOrDefault("SMS_MODS", "");
        boolean moved = false;
        Mods.Release active = null;
        for (Mods.Release r : Mods.translations(ID)) {
            File from = new File(new File(Mods.dir(c), r.id), r.image);
            if (!from.isFile()) continue;
            // If several moved releases are marked active, the last one wins.
            if (state.contains(";" + r.id + ":1")) active = r;
            dir(c).mkdirs();
            if (from.renameTo(new File(dir(c), r.image))) {
                TexturePackActivity.remove(new File(Mods.dir(c), r.id));
                moved = true;
            }
        }
        File mod = new File(dir(c), "mod.json");
        // Nothing is rewritten when no image moved and mod.json is either absent or already at REV
        // or newer; an older mod.json is regenerated even without moves.
        if (!moved && (!mod.isFile() || rev(mod) >= REV)) return;
        try { write(c); } catch (Exception ignored) {}
        // Failures are ignored so one failed step does not stop the mod list from being saved.
        if (active != null) try { installed(c, active); } catch (Exception ignored) {}
        Mods.save(c, Mods.list(c));
    }

    /**
     * Loads versions.json, treating a missing or unparsable file as empty, then back-fills entries
     * for the two known releases whose image is on disk but unrecorded. The file is rewritten only
     * when something was added and the folder exists.
     */
    static JSONObject versions(Context c) {
        File file = new File(dir(c), "versions.json");
        JSONObject installed = new JSONObject();
        try {
            if (file.isFile())
                installed = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        boolean saved = false;
        for (Mods.Release r : new Mods.Release[]{Mods.ECLIPSE, Mods.ECLIPSE_DE}) {
            if (installed.has(r.id) || !new File(dir(c), r.image).isFile()) continue;
            try {
                installed.put(r.id, new JSONObject().put("version", r.version).put("image", r.image));
                saved = true;
            } catch (Exception ignored) {}
        }
        if (saved && dir(c).isDirectory()) saveVersions(c, installed);
        return installed;
    }

    static void saveVersions(Context c, JSONObject versions) {
        try (OutputStream out = new FileOutputStream(new File(dir(c), "versions.json"))) {
            out.write(versions.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    static String installedVersion(Context c, String id) {
        JSONObject release = versions(c).optJSONObject(id);
        // Returns "" for an unknown id or an entry without a version.
        return release != null ? release.optString("version", "") : "";
    }

    static void setVersion(Context c, String id, String version) {
        JSONObject versions = versions(c);
        try {
            JSONObject release = versions.optJSONObject(id);
            // Creates the entry when missing, so a version can be set before any image is
            // recorded.
            if (release == null) versions.put(id, release = new JSONObject());
            release.put("version", version);
        } catch (Exception ignored) {}
        saveVersions(c, versions);
    }

    /**
     * Records the release, regenerates mod.json, then selects this release's language and enables
     * the mod; if the mod cannot be found, those last two steps are skipped.
     */
    static void installed(Context c, Mods.Release release) throws Exception {
        JSONObject versions = versions(c);
        JSONObject old = versions.optJSONObject(release.id);
        String image = old != null ? old.optString("image", "") : "";
        // An older image under a different name is deleted; getName drops any directory part so
        // the deletion stays inside the mod folder.
        if (!image.isEmpty() && !image.equals(release.image))
            new File(dir(c), new File(image).getName()).delete();
        versions.put(release.id, new JSONObject().put("version", release.version)
                .put("image", release.image));
        saveVersions(c, versions);
        write(c);
        Mods.Mod mod = Mods.find(c, ID);
        if (mod == null) return;
        for (Mods.Option option : mod.options) {
            if (option.id.equals(LANGUAGE)) Mods.setOption(c, mod, option, valueId(release));
        }
        Mods.setEnabled(c, ID, true);
    }

    /**
     * Removes the image and its version entry, then regenerates mod.json from what remains.
     */
    static void delete(Context c, Mods.Release release) throws Exception {
        new File(dir(c), release.image).delete();
        JSONObject versions = versions(c);
        versions.remove(release.id);
        saveVersions(c, versions);
        write(c);
    }

    /** Decodes the 96x32 RGB5A3 banner from the disc image's opening.bnr file. */
    static Bitmap banner(File image) {
        // Reads two big-endian words at 0x424 as the offset and byte size of a file table,
        // rejecting a size of 0 or above 8 MiB before allocating.
        try (RandomAccessFile file = new RandomAccessFile(image, "r")) {
            file.seek(0x424L);
            long fst = file.readInt() & 0xffffffffL;
            long size = file.readInt() & 0xffffffffL;
            if (size <= 0 || size > (8 << 20)) return null;
            byte[] bytes = new byte[(int) size];
            file.seek(fst);
            file.readFully(bytes);
            // Word 8 of the table holds the entry count; entries are 12 bytes each, so the name
            // strings start at count * 12. Entry 0 is skipped.
            int count = be32(bytes, 8), names = count * 12;
            for (int index = 1; index < count; index++) {
                int entry = index * 12;
                int path = be32(bytes, entry);
                // Entries whose first word has a nonzero top byte are skipped; the low 24 bits
                // give the name's offset from the start of the strings.
                if (path >>> 24 != 0) continue;
                int start = names + (path & 0xffffff);
                int end = start;
                while (end < bytes.length && bytes[end] != 0) end++;
                if (!new String(bytes, start, end - start, StandardCharsets.ISO_8859_1)
                        .equalsIgnoreCase("opening.bnr")) continue;
                byte[] banner = new byte[RGB5A3_SIZE];
                // The entry's second word is the file's offset in the image; pixel data is read
                // from 0x20 bytes past it, 6144 bytes in all.
                file.seek((be32(bytes, entry + 4) & 0xffffffffL) + 0x20);
                file.readFully(banner);
                int[] pixels = new int[96 * 32];
                // Pixels are stored in 4x4 tiles, tile rows top to bottom, 24 tiles across and 8
                // down, two big-endian bytes per pixel, and p walks the data in that order. For
                // example the second tile starts at byte 32, so bytes 32 and 33 become the pixel
                // at x 4, y 0.
                for (int y = 0, p = 0; y < 32; y += 4)
                    for (int x = 0; x < 96; x += 4)
                        for (int py = 0; py < 4; py++)
                            for (int px = 0; px < 4; px++, p += 2)
                                pixels[(y + py) * 96 + x + px] =
                                        rgb5a3(((banner[p] & 0xff) << 8) | (banner[p + 1] & 0xff));
                return Bitmap.createBitmap(pixels, 96, 32, Bitmap.Config.ARGB_8888);
            }
        } catch (IOException ignored) {}
        return null;
    }
    static final String DISC_ASSET = "mods/eclipse-disc.png";
    private static final int RGB5A3_SIZE = 96 * 32 * 2;
    /**
     * Reads a big-endian 32-bit int at offset o; callers mask with 0xffffffffL where the value is
     * used as an unsigned offset.
     */
    private static int be32(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16)
                | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }
    /**
     * With the top bit set the pixel is opaque with 5 bits per channel scaled by 255/31, so 0xFFFF
     * gives 0xFFFFFFFF; otherwise alpha has 3 bits scaled by 255/7 and each channel 4 bits times
     * 17, so 0x3F00 gives alpha 3*255/7 = 109 with full red, 0x6DFF0000.
     */
    private static int rgb5a3(int rgb) {
        if ((rgb & 0x8000) != 0)
            return 0xff000000 | (((rgb >> 10) & 0x1f) * 255 / 31) << 16
                    | (((rgb >> 5) & 0x1f) * 255 / 31) << 8 | (rgb & 0x1f) * 255 / 31;
        return (((rgb >> 12) & 0x7) * 255 / 7) << 24 | (((rgb >> 8) & 0xf) * 17) << 16
                | (((rgb >> 4) & 0xf) * 17) << 8 | (rgb & 0xf) * 17;
    }
}
