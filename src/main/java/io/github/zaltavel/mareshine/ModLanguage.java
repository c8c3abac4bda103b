package io.github.zaltavel.mareshine;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Ties language packs into a mod: its option, and the merged files built for it. */
final class ModLanguage {

  static final String LANGUAGE = "language";
  static final String HD = "hd";
  static final String HD_OFF = "off";
  static final String HD_DEFAULT = "default";
  static final String HD_OWN = "own";

  private ModLanguage() {
  }

  /** Language and HD textures apply to every mod but eclipse and those whose id starts with eclipse-. */
  static boolean applies(Mods.Mod mod) {
    return mod != null && !mod.id.equals("eclipse") && !mod.id.startsWith("eclipse-");
  }

  /** The language to use, or null when no pack applies. */
  static String packCode(Context context) {
    // The setting is read as a String, defaulting to "en", and is compared trimmed and
    // lower-cased.
    String code = Settings.read(context).getOrDefault(LANGUAGE, "en").trim().toLowerCase(Locale.ROOT);
    if (code.isEmpty() || code.equals("en")) return null;
    // A pack folder with no files/ subfolder counts as not imported.
    return new File(new File(DataDir.languagesDir(context), code), "files").isDirectory() ? code : null;
  }

  /**
   * Adds the Language and HD Textures choices to a game mod: Language when packs have been
   * imported, HD Textures always.
   */
  static void addOptions(Context context, Mods.Mod mod) {
    if (!mod.isGame() || !applies(mod)) return;
    List<Mods.Option> options = new ArrayList<>();
    List<String> packs = packCodes(context);
    if (!packs.isEmpty()) {
      Mods.Option language = new Mods.Option();
      language.type = "choice";
      language.id = LANGUAGE;
      language.label = L.t("Language");
      String chosen = packCode(context);
      language.def = chosen == null ? "en" : chosen;
      // The language comes from the app settings, not from the mod's state.
      mod.state.remove(LANGUAGE);
      Mods.Value english = new Mods.Value();
      english.id = "en";
      english.label = "English " + L.t("(default)");
      language.values.add(english);
      for (String pack : packs) {
        Mods.Value value = new Mods.Value();
        value.id = pack;
        value.label = LanguagePackActivity.languageName(pack);
        language.values.add(value);
      }
      options.add(language);
    }
    // Map the on/off values of the old switch to the three-state choice: on becomes Default, off
    // becomes Off.
    String old = mod.state.get(HD);
    // Both values are rewritten before the option is built, so the choice only ever sees its three
    // ids.
    if ("1".equals(old)) mod.state.put(HD, HD_DEFAULT);
    if ("0".equals(old)) mod.state.put(HD, HD_OFF);
    Mods.Option texture = new Mods.Option();
    texture.type = "choice";
    texture.id = HD;
    texture.label = L.t("HD Textures");
    texture.def = HD_DEFAULT;
    texture.text = L.t(
        "The HD texture pack Mareshine uses is made for Super Mario Sunshine and may fit parts of %s. Or import another Dolphin texture pack (.zip) for it.",
        mod.name);
    texture.values.add(value(HD_OFF, L.t("Off")));
    texture.values.add(value(HD_DEFAULT, L.t("Default pack")));
    texture.values.add(value(HD_OWN, L.t("Own pack")));
    options.add(texture);
    // Inserted ahead of the mod's own options, with Language before HD Textures.
    mod.options.addAll(0, options);
  }

  private static Mods.Value value(String id, String label) {
    Mods.Value value = new Mods.Value();
    value.id = id;
    value.label = label;
    return value;
  }

  /** Folder names of the imported packs, sorted; one option value per pack. */
  static List<String> packCodes(Context context) {
    List<String> codes = new ArrayList<>();
    File[] dirs = DataDir.languagesDir(context).listFiles();
    if (dirs == null) return codes;
    Arrays.sort(dirs);
    for (File dir : dirs) {
      // Dot-named folders are never offered as packs.
      if (dir.getName().startsWith(".")) continue;
      if (new File(dir, "files").isDirectory()) codes.add(dir.getName());
    }
    return codes;
  }

  /** The pack code for this mod, or null for English, a missing pack, or a mod it does not apply to. */
  static String code(Context context, Mods.Mod mod) {
    return applies(mod) ? packCode(context) : null;
  }

  /** Where this mod's own HD textures are kept. */
  static File texturesDir(Mods.Mod mod) {
    return new File(new File(mod.dir, "hd"), "textures");
  }

  /** What the mod's HD Textures option means for it: the default pack when none applies, own pack only when present. */
  static String hd(Mods.Mod mod) {
    if (!applies(mod)) return HD_DEFAULT;
    String value = mod.state != null ? mod.state.get(HD) : null;
    // The old switch value "0" is still read as Off for a state that addOptions has not converted.
    if (HD_OFF.equals(value) || "0".equals(value)) return HD_OFF;
    // An Own choice with no textures folder falls back to the default pack.
    if (HD_OWN.equals(value) && texturesDir(mod).isDirectory()) return HD_OWN;
    return HD_DEFAULT;
  }

  /** Records a finished merge: its key, its percent, and the pack files the mod changed. */
  static File skipFile(Mods.Mod mod, String code) {
    return new File(mod.dir, "language-" + code + ".skip");
  }

  /** Everything that goes into a merged folder, to notice when any of it changed. */
  private static String key(File gameFiles, File packFiles, File image) {
    // The version prefix lets older cached skip files be seen as stale.
    return "v3 " + gameFiles.length() + "-" + gameFiles.lastModified() + " "
        + packFiles.lastModified() + " "
        + image.length() + "-" + image.lastModified();
  }

  /** The file whose changes mark the mod as changed: its disc image, else its mod.json when it has game files. */
  private static File stamp(Mods.Mod mod) {
    // With no image and no game files there is nothing to key on, so the caller gets null.
    if (mod.image() != null) return mod.image();
    return mod.gameFiles() ? new File(mod.dir, "mod.json") : null;
  }

  /** Where the mod's version of the game files comes from: its own disc image, else its files/ over the game disc. */
  private interface Source extends AutoCloseable {
    boolean has(String path);
    byte[] read(String path) throws IOException;
    void close() throws IOException;
  }

  private static Source source(Mods.Mod mod, LanguagePackBuilder.Disc disc) throws IOException {
    if (mod.image() != null) {
      LanguagePackBuilder.Disc modDisc = new LanguagePackBuilder.Disc(mod.image());
      return new Source() {
        public boolean has(String p) { return modDisc.has(p); }
        public byte[] read(String p) throws IOException { return modDisc.read(p); }
        public void close() throws IOException { modDisc.close(); }
      };
    }
    File files = mod.files();
    return new Source() {
      public boolean has(String p) {
        // Disc paths start with "/", which is removed to resolve them under files/. A loose file
        // there takes precedence over the disc.
        return new File(files, p.substring(1)).isFile() || disc.has(p);
      }
      public byte[] read(String p) throws IOException {
        File local = new File(files, p.substring(1));
        return local.isFile() ? ModLanguage.read(local) : disc.read(p);
      }
      // Nothing to release here; the shared disc is closed by whoever opened it.
      public void close() {
      }
    };
  }

  /** The merged game files for one mod + language, built by {@link #prepare}. */
  static File mergedDir(Mods.Mod mod, String code) {
    return new File(mod.dir, "language-" + code);
  }

  /** Whether the skip file already records a merge of what is there now. */
  static boolean ready(Context context, Mods.Mod mod, String code, File image) {
    File gameFiles = stamp(mod);
    File packFiles = new File(new File(DataDir.languagesDir(context), code), "files");
    File skip = skipFile(mod, code);
    // A mod with no disc image and no game files is never ready.
    if (gameFiles == null || image == null || !skip.isFile()) return false;
    try {
      // Only the first line is compared, and the split limit stops after it.
      return new String(read(skip), StandardCharsets.UTF_8).split("\n", 2)[0]
          .equals("# " + key(gameFiles, packFiles, image));
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Builds (or reuses) this mod's merged game-file folder for a language pack: the pack, with what
   * the mod changed merged in.
   *
   * Per BMG entry: the pack's own translation where the English is unchanged; else a translation of
   * the same English text from another file, matched by the exact English string; else the pack's
   * translation with the changed part of the English swapped in. What none of these cover stays
   * English and counts as missing.
   *
   * @return the skip file, or null when nothing can be merged or the merge failed
   */
  static File prepare(Context context, Mods.Mod mod, String code, File image) {
    File gameFiles = stamp(mod);
    File packFiles = new File(new File(DataDir.languagesDir(context), code), "files");
    if (gameFiles == null || image == null || !image.isFile() || !packFiles.isDirectory()) return null;
    File skip = skipFile(mod, code);
    File mergedFiles = new File(mergedDir(mod, code), "files");
    String key = key(gameFiles, packFiles, image);
    try {
      if (skip.isFile() && new String(Files.readAllBytes(skip.toPath()), StandardCharsets.UTF_8)
          .split("\n", 2)[0].equals("# " + key)) return skip;
      // Output from an earlier merge is cleared first so no stale files remain.
      deleteTree(mergedDir(mod, code));
      List<String> packNames = new ArrayList<>();
      list(packFiles, "", packNames);
      // The pack files the mod changes, listed in the skip file.
      List<String> changed = new ArrayList<>();
      // The pack's files grouped by the top-level file on disc that holds them.
      Map<String, List<String>> archives = new LinkedHashMap<>();
      for (String name : packNames) {
        // Example: "a/b.szs/c.bmg" is grouped under "/a/b.szs". A name outside any archive is its
        // own group.
        int depth = archiveEnd(name);
        String archive = "/" + (depth < 0 ? name : name.substring(0, depth));
        List<String> entries = archives.get(archive);
        if (entries == null) {
          entries = new ArrayList<>();
          archives.put(archive, entries);
        }
        entries.add(name);
      }
      // Pass one builds the index: English text to every place the pack translated it.
      Map<String, String[]> byText = new HashMap<>();
      int total = 0;
      int missing = 0;
      // Resources close in reverse order, so the mod's source closes before the game disc it may
      // read through.
      try (LanguagePackBuilder.Disc disc = new LanguagePackBuilder.Disc(image);
          Source after = source(mod, disc)) {
        for (Map.Entry<String, List<String>> arc : archives.entrySet()) {
          if (!disc.has(arc.getKey())) continue;
          Map<String, LanguagePackBuilder.Ent> translations = null;
          for (String name : arc.getValue()) {
            int depth = archiveEnd(name);
            if (depth < 0 || !name.toLowerCase(Locale.ROOT).endsWith(".bmg")) continue;
            // The game's archive is opened once, and only when it holds a BMG from the pack.
            if (translations == null) translations = open(disc.read(arc.getKey()));
            LanguagePackBuilder.Ent file = translations.get(
                ("/" + name.substring(depth + 1)).toLowerCase(Locale.ROOT));
            if (file == null) continue;
            List<byte[]> texts = texts(file.data);
            total += texts.size();
            for (int i = 0; i < texts.size(); i++)
              byText.putIfAbsent(latin(texts.get(i)),
                  new String[] {name, Integer.toString(i)});
          }
        }
        // Pass two compares the English files of game and mod and writes the merged folder.
        for (Map.Entry<String, List<String>> arc : archives.entrySet()) {
          // An archive missing from either side cannot be compared, so all of its pack files are
          // listed as changed and none is merged.
          if (!disc.has(arc.getKey()) || !after.has(arc.getKey())) {
            changed.addAll(arc.getValue());
            continue;
          }
          byte[] gameData = disc.read(arc.getKey());
          byte[] modData = after.read(arc.getKey());
          // The same bytes on both sides have nothing to merge.
          if (Arrays.equals(md5(gameData), md5(modData))) continue;
          Map<String, LanguagePackBuilder.Ent> originals = null;
          Map<String, LanguagePackBuilder.Ent> modded = null;
          for (String name : arc.getValue()) {
            int depth = archiveEnd(name);
            if (depth < 0) {
              // A top-level archive: the pack's copy with every file the mod changed put in.
              changed.add(name);
              // A loose file outside any archive is listed but not merged.
              String lower = name.toLowerCase(Locale.ROOT);
              if (!lower.endsWith(".szs") && !lower.endsWith(".arc")) continue;
              if (originals == null) {
                originals = open(gameData);
                modded = open(modData);
              }
              LanguagePackBuilder.Rarc pack =
                  new LanguagePackBuilder.Rarc(unpack(read(new File(packFiles, name))));
              for (Map.Entry<String, LanguagePackBuilder.Ent> file : modded.entrySet()) {
                LanguagePackBuilder.Ent game = originals.get(file.getKey());
                if (file.getValue().data != null
                    && !(game != null && Arrays.equals(game.data, file.getValue().data)))
                  pack.put(file.getKey(), file.getValue().data);
              }
              write(new File(mergedFiles, name), LanguagePackBuilder.yaz0Store(pack.build()));
              continue;
            }
            int cut = depth + 1;
            if (originals == null) {
              originals = open(gameData);
              modded = open(modData);
            }
            String inside = ("/" + name.substring(cut)).toLowerCase(Locale.ROOT);
            LanguagePackBuilder.Ent gameFile = originals.get(inside);
            LanguagePackBuilder.Ent modFile = modded.get(inside);
            // A file the mod left as it is needs no merge.
            if (gameFile != null && modFile != null
                && Arrays.equals(gameFile.data, modFile.data)) continue;
            changed.add(name);
            // A removed file or a non-BMG file is listed but not written, so the merged folder has
            // no copy of it.
            if (modFile == null || !name.toLowerCase(Locale.ROOT).endsWith(".bmg")) continue;
            // A one-element array that lets mergeBmg hand back its count of entries left in
            // English.
            int[] before = new int[1];
            byte[] result = mergeBmg(
                gameFile == null ? null : gameFile.data, modFile.data,
                read(new File(packFiles, name)), packFiles, byText, before);
            missing += before[0];
            if (result != null) write(new File(mergedFiles, name), result);
            else missing += texts(modFile.data).size();
          }
        }
      }
      // Example: 200 pack texts with 15 left in English gives floor(92.5) = 92. The clamp holds
      // the value in 0..100 because missing counts mod entries and can exceed total. With no texts
      // at all the merge counts as 100.
      int percent = total <= 0 ? 100
          : Math.max(0, Math.min(100, (int) Math.floor(100.0 * (total - missing) / total)));
      StringBuilder sb = new StringBuilder();
      // Layout: the key line first, which ready and the reuse check compare, then the percent line
      // that percent reads, then one changed pack path per line.
      sb.append("# ").append(key).append('\n');
      sb.append("# percent ").append(percent).append('\n');
      for (String name : changed) sb.append(name).append('\n');
      try (OutputStream out = new FileOutputStream(skip)) {
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
      }
      return skip;
    } catch (Exception | OutOfMemoryError e) {
      // A failed merge leaves neither its files nor a skip file.
      skip.delete();
      deleteTree(mergedDir(mod, code));
      return null;
    }
  }

  /**
   * @param translations the pack's own BMG for this file, used where the mod kept the game's English
   * @param byEnglishText every place the pack translated an English text, as {pack file, entry
   * index} — consulted for what the pack's own file has no translation for
   * @param before counts the entries left in English
   */
  private static byte[] mergeBmg(byte[] gameEnglish, byte[] modEnglish, byte[] translations,
      File packFiles, Map<String, String[]> byEnglishText, int[] before) {
    try {
      // With no game copy of the file, only the lookup by English text can give a translation.
      List<byte[]> english = gameEnglish == null ? new ArrayList<byte[]>() : texts(gameEnglish);
      List<byte[]> modTexts = texts(modEnglish);
      List<byte[]> translated = texts(translations);
      Map<String, List<byte[]>> other = new HashMap<>();
      List<byte[]> result = new ArrayList<>();
      for (int i = 0; i < modTexts.size(); i++) {
        byte[] text = modTexts.get(i);
        byte[] replacement = null;
        // The pack's own entry is used only at the same index, and only when the mod kept that
        // entry's English byte for byte.
        if (i < english.size() && i < translated.size()
            && Arrays.equals(text, english.get(i)))
          replacement = translated.get(i);
        if (replacement == null) {
          // Matched on the exact English bytes. The index keeps the first place found, and packs
          // are listed in sorted order, so the same text always resolves to the same pack entry.
          String[] place = byEnglishText.get(latin(text));
          if (place != null) {
            List<byte[]> file = other.get(place[0]);
            if (file == null) {
              file = texts(read(new File(packFiles, place[0])));
              other.put(place[0], file);
            }
            int entry = Integer.parseInt(place[1]);
            // The pack file may hold fewer entries than the index recorded.
            if (entry < file.size()) replacement = file.get(entry);
          }
        }
        if (replacement == null && i < english.size() && i < translated.size())
          replacement = renamed(english.get(i), text, translated.get(i));
        if (replacement == null)
          before[0] = before[0] + 1;
        result.add(replacement != null ? replacement : text);
      }
      // Every mod entry gets exactly one text here, which matches the entry count that withTexts
      // expects.
      return withTexts(modEnglish, result);
    } catch (Exception e) {
      // The caller leaves this file out of the merge and counts all its texts as missing.
      return null;
    }
  }

  /**
   * When the mod's English differs from the game's in one part, swaps that part into the pack's
   * translation, if the game's version of it appears there exactly once.
   */
  private static byte[] renamed(byte[] game, byte[] modText, byte[] translated) {
    int head = 0;
    while (head < game.length && head < modText.length && game[head] == modText[head]) head++;
    int tail = 0;
    // The common tail is capped at what the common head left, so the two never overlap when one
    // text is a prefix of the other.
    while (tail < game.length - head && tail < modText.length - head
        && game[game.length - 1 - tail] == modText[modText.length - 1 - tail]) tail++;
    // Widen the differing middle back to the start of its word: Sunshine -> Galaxy, not nshine -> laxy.
    while (head > 0 && Character.isLetter((char) (game[head - 1] & 0xFF))) head--;
    String gameWord = latin(Arrays.copyOfRange(game, head, game.length - tail));
    String modWord = latin(Arrays.copyOfRange(modText, head, modText.length - tail));
    // A changed part under three characters, including an empty one from a pure insertion, or one
    // spanning a line break, is not swapped.
    if (gameWord.length() < 3 || gameWord.indexOf('\n') >= 0) return null;
    String translatedText = latin(translated);
    int first = translatedText.indexOf(gameWord);
    if (first < 0 && gameWord.contains("Sunshine")
        && !translatedText.contains("Sunshine"))
      // The changed part held Sunshine, which the translation does not name: it is kept as it is.
      return translated;
    // A changed part found twice in the translation is ambiguous and gives no swap.
    if (first < 0 || translatedText.indexOf(gameWord, first + 1) >= 0) return null;
    String renamedText = translatedText.substring(0, first)
        + modWord + translatedText.substring(first + gameWord.length());
    // ISO-8859-1 maps each byte to one char and back, so untouched bytes of the translation come
    // out unchanged.
    return renamedText.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static String latin(byte[] bytes) {
    return new String(bytes, StandardCharsets.ISO_8859_1);
  }

  private static byte[] unpack(byte[] data) {
    // Yaz0 data is recognised by its four-byte magic, and anything else is returned as it is.
    return data.length > 4 && data[0] == 'Y' && data[1] == 'a' && data[2] == 'z' && data[3] == '0'
        ? LanguagePackBuilder.yaz0Decode(data) : data;
  }

  /** Each entry's text in the DAT1 section, up to its NUL. */
  private static List<byte[]> texts(byte[] bmg) throws IOException {
    byte[] section = null;
    for (byte[][] s : LanguagePackBuilder.bmgSections(bmg).secs)
      if (LanguagePackBuilder.latin1(s[0], 0, 4).equals("DAT1")) section = s[1];
    if (section == null) throw new IOException("no DAT1");
    int[] shift = new int[1];
    List<byte[]> texts = new ArrayList<>();
    for (byte[] entry : LanguagePackBuilder.bmgEntries(bmg, shift)) {
      // 0x1A starts an escape whose next byte gives its length; it is skipped whole, so a 0 inside
      // it does not end the text.
      int offset = LanguagePackBuilder.u32(entry, 0), end = offset;
      while (end < section.length && section[end] != 0) {
        // An escape skips at least two bytes, so a length byte of 0 or 1 still moves past the
        // escape byte and its length byte; at the last byte it steps one. The skip can run past
        // the section end, which the clamp when copying covers.
        if (section[end] == 0x1a) end += end + 1 < section.length
            ? Math.max(2, section[end + 1] & 0xFF) : 1;
        else end++;
      }
      texts.add(Arrays.copyOfRange(section, offset, Math.min(end, section.length)));
    }
    return texts;
  }

  /** A copy of the BMG with every entry's text replaced, offsets laid out contiguously. */
  private static byte[] withTexts(byte[] bmg, List<byte[]> texts) throws IOException {
    LanguagePackBuilder.Bmg parsed = LanguagePackBuilder.bmgSections(bmg);
    List<byte[]> entries = LanguagePackBuilder.bmgEntries(bmg, new int[1]);
    java.io.ByteArrayOutputStream dat1 = new java.io.ByteArrayOutputStream();
    java.io.ByteArrayOutputStream inf1 = new java.io.ByteArrayOutputStream();
    dat1.write(0); // offset 0 is the empty string
    for (int i = 0; i < entries.size(); i++) {
      byte[] entry = entries.get(i).clone();
      LanguagePackBuilder.p32(entry, 0, dat1.size()); // the rest of the entry stays as it is
      inf1.write(entry, 0, entry.length);
      byte[] text = texts.get(i);
      dat1.write(text, 0, text.length);
      dat1.write(0);
    }
    for (byte[][] s : parsed.secs) {
      String id = LanguagePackBuilder.latin1(s[0], 0, 4);
      // INF1 keeps its first 8 bytes, and its entries are replaced with the rewritten ones.
      if (id.equals("INF1")) s[1] = LanguagePackBuilder.cat(
          LanguagePackBuilder.sub(s[1], 0, 8), inf1.toByteArray());
      else if (id.equals("DAT1")) s[1] = dat1.toByteArray();
    }
    return LanguagePackBuilder.bmgBuild(parsed.head, parsed.secs);
  }

  private static byte[] read(File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  private static void write(File file, byte[] data) throws IOException {
    // Creates any missing parent folders for nested merged paths.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(data);
    }
  }

  private static void deleteTree(File dir) {
    File[] kids = dir.listFiles();
    if (kids != null)
      for (File kid : kids) deleteTree(kid);
    dir.delete();
  }

  /** How translated a merge is, for the pack list: its skip file has a line "# percent N", else -1. */
  static int percent(File skipFile) {
    try {
      for (String line : new String(read(skipFile), StandardCharsets.UTF_8).split("\n"))
        if (line.startsWith("# percent ")) return Integer.parseInt(line.substring(10).trim());
    } catch (IOException | NumberFormatException e) {
    }
    return -1;
  }

  /** Index of the slash after the first .szs or .arc in the path, or -1 when the file is not inside an archive. */
  private static int archiveEnd(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    for (String ext : new String[] {".szs/", ".arc/"}) {
      int at = lower.indexOf(ext);
      // Example: in "a/b.szs/c.bmg" ".szs/" is found at 3, giving 7, the slash.
      if (at >= 0) return at + ext.length() - 1;
    }
    return -1;
  }

  private static Map<String, LanguagePackBuilder.Ent> open(byte[] archive) {
    return new LanguagePackBuilder.Rarc(unpack(archive)).files();
  }

  /** Every file under dir, as "/"-joined paths relative to it — what a pack provides. */
  private static void list(File dir, String prefix, List<String> out) {
    File[] kids = dir.listFiles();
    if (kids == null) return;
    // Sorted so the pack lists its files in a fixed order on every run.
    Arrays.sort(kids);
    for (File kid : kids) {
      String path = prefix.isEmpty() ? kid.getName() : prefix + "/" + kid.getName();
      if (kid.isDirectory()) list(kid, path, out);
      else out.add(path);
    }
  }

  private static byte[] md5(byte[] data) throws Exception {
    return java.security.MessageDigest.getInstance("MD5").digest(data);
  }
}
