package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The actions behind the mod page: each flow is a plain static method taking the
 * activity it serves.
 */
final class ModFlows {
	/** Request code of the picker choosing a downloaded mod or translation. */
	static final int PICK_TRANSLATION = 11;

	/** Request code of the picker choosing a downloaded texture pack. */
	static final int PICK_TEXTURES = 12;

	private ModFlows() {
	}

	/**
	 * Switches a mod on or off. When switching on conflicts with enabled mods, asks
	 * whether to switch the others off, or, unless both are games, to switch it on
	 * anyway.
	 */
	static void setEnabled(AppActivity activity, Mods.Mod mod, boolean on, Runnable done) {
		// Conflicts are checked only when switching on. Switching off always goes straight
		// through.
		List<Mods.Mod> blockers = on ? Mods.conflicts(activity, mod) : new ArrayList<>();
		if (blockers.isEmpty()) {
			Mods.setEnabled(activity, mod.id, on);
			done.run();
			return;
		}
		StringBuilder names = new StringBuilder();
		boolean bothGames = false;
		for (Mods.Mod blocker : blockers) {
			names.append(names.length() > 0 ? ", " : "").append(blocker.name);
			// Turns true if the mod and any one blocker are both games. In that case "switch it on
			// anyway" is not offered.
			bothGames |= mod.isGame() && blocker.isGame();
		}
		String message = L.t("%s does not work together with: %s.", mod.name, names)
				+ (bothGames ? "\n" + L.t("Each is a game of its own, and one game is played at a time.") : "");
		// Starts from a fresh Mods.list so it works on the stored state. It enables this mod and
		// disables only the listed blockers; every other mod keeps its state. All changes go out
		// in one save.
		Runnable offExceptThis = () -> {
			List<Mods.Mod> all = Mods.list(activity);
			for (Mods.Mod other : all) {
				if (other.id.equals(mod.id)) {
					other.enabled = true;
				}
				for (Mods.Mod blocker : blockers) {
					if (other.id.equals(blocker.id)) {
						other.enabled = false;
					}
				}
			}
			Mods.save(activity, all);
			done.run();
		};
		// Leaves the blockers enabled alongside this mod.
		Runnable anyway = () -> {
			Mods.setEnabled(activity, mod.id, true);
			done.run();
		};
		// Two games are never offered to be switched on together.
		if (bothGames) {
			activity.choice(L.t("Mods that do not go together"), message,
					new String[]{L.t("Switch the others off")}, new Runnable[]{offExceptThis});
		} else {
			activity.choice(L.t("Mods that do not go together"), message,
					new String[]{L.t("Switch the others off"), L.t("Switch it on anyway")},
					new Runnable[]{offExceptThis, anyway});
		}
	}

	/**
	 * Whether Mareshine's own HD texture pack is in use: the setting is not off and
	 * the textures folder has files.
	 */
	static boolean ownPackOn(Context context) {
		// A missing setting counts as on (default "1"). Only "0" turns the pack off.
		if ("0".equals(Settings.read(context).getOrDefault("SMS_HD_TEXTURES", "1"))) {
			return false;
		}
		// list() is null when the folder is missing. An empty folder also counts as not in use.
		String[] files = DataDir.texturesDir(context).list();
		return files != null && files.length > 0;
	}

	/**
	 * Toggles Super Mario Eclipse's HD option. Switching it on while Mareshine's own
	 * pack is in use asks whether to switch that pack off.
	 */
	static void eclipseHd(AppActivity activity, Mods.Mod mod, Mods.Option option, Runnable done) {
		// on is the current value and the toggle writes its opposite. A prompt appears only when
		// switching on while Mareshine's pack is in use.
		boolean on = mod.value(option).equals("1");
		if (on || !ownPackOn(activity)) {
			Mods.setOption(activity, mod, option, on ? "0" : "1");
			done.run();
			return;
		}
		activity.choice(L.t("Texture packs that do not go together"),
				L.t("The HD texture pack Mareshine uses (Settings → VIDEO → HD textures) is on too. "
						+ "It is made for Super Mario Sunshine: with Super Mario Eclipse's own pack, textures of "
						+ "both get mixed."),
				new String[]{L.t("Switch Mareshine's pack off"), L.t("Keep both on")},
				new Runnable[]{
						() -> {
							// Both choices switch the option on. This one also turns Mareshine's
							// pack setting off first.
							Settings.put(activity, "SMS_HD_TEXTURES", "0");
							Mods.setOption(activity, mod, option, "1");
							done.run();
						},
						() -> {
							Mods.setOption(activity, mod, option, "1");
							done.run();
						}});
	}

	/** Opens a page in the browser. */
	static void openPage(AppActivity activity, String url) {
		try {
			// Only ActivityNotFoundException is caught here; any other exception propagates.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// No browser installed: show the address instead.
			activity.choice(L.t("No browser"), url, new String[]{L.t("OK")}, new Runnable[]{null});
		}
	}

	/** Asks for a downloaded file through the system picker. */
	static void pick(Activity activity, int requestCode) {
		Pickers.openFile(activity, requestCode);
	}

	/**
	 * The language Super Mario Eclipse is played in. An installed language is
	 * selected; one not installed is downloaded by the app or fetched by hand.
	 */
	static void languages(AppActivity activity) {
		// If eclipse is not found or has no "language" option, option stays null and chosen stays
		// "". Then no label gets the check mark, and picking an installed language falls through
		// to download or manual fetch.
		List<Mods.Release> releases = EclipseMod.languages();
		Mods.Mod eclipse = Mods.find(activity, "eclipse");
		Mods.Option option = null;
		String chosen = "";
		if (eclipse != null) for (Mods.Option candidate : eclipse.options) {
			if (candidate.id.equals("language")) {
				option = candidate;
				chosen = eclipse.value(candidate);
			}
		}
		// One slot more than the releases, for the trailing "Another language…" entry.
		String[] labels = new String[releases.size() + 1];
		Runnable[] actions = new Runnable[releases.size() + 1];
		for (int index = 0; index < releases.size(); index++) {
			Mods.Release release = releases.get(index);
			boolean installed = EclipseMod.has(activity, release);
			String name = EclipseMod.languageName(release);
			// An installed language shows its name, with a check mark if it is chosen. Otherwise
			// the label shows the size in GB, e.g. 2,300,000,000 bytes gives "2.3 GB".
			labels[index] = installed
					? (EclipseMod.valueId(release).equals(chosen) ? "✓  " : "") + name
					: release.urls.length > 0
							? L.t("%s  ·  the app downloads it (%.1f GB)", name, release.size / 1e9)
							: L.t("%s  ·  you download it from its page", name);
			// option is reassigned above, so an effectively final copy is needed for the lambda to
			// capture it.
			Mods.Option field = option;
			actions[index] = () -> {
				if (installed && eclipse != null && field != null) {
					Mods.setOption(activity, eclipse, field, EclipseMod.valueId(release));
					activity.setResult(Activity.RESULT_OK);
					if (activity instanceof ModPageActivity) {
						((ModPageActivity) activity).reloadPage();
					}
					return;
				}
				if (release.urls.length > 0) {
					ModInstallActivity.start(activity, release);
				} else {
					translation(activity, release);
				}
			};
		}
		labels[releases.size()] = L.t("Another language…");
		actions[releases.size()] = () -> activity.choice(L.t("Another language"),
				L.t("Only the languages listed have a translation for Super Mario Eclipse so far. "
						+ "A new one will show up here with an app update."),
				new String[]{L.t("OK")}, new Runnable[]{null});
		activity.choice(L.t("Which language?"),
				L.t("Pick the language you want to play in. Each language is a whole game of its "
						+ "own, made from your own disc: you do not need English first. Hold Language on Super Mario "
						+ "Eclipse's page to delete one."),
				labels, actions);
	}

	/** How a manual mod is made, and how to get it onto the device. */
	static void manual(AppActivity activity, Mods.Release release) {
		// A release with a non-empty base gets the translation text instead.
		if (!release.base.isEmpty()) {
			translation(activity, release);
			return;
		}
		// The text names the archive type of the release's file.
		String format = release.file.toLowerCase(Locale.ROOT).endsWith(".zip")
				? "%s is made by %s. Download it from its page (the .zip file, do not unpack it), then pick the "
						+ "downloaded file here. It is made from your own Super Mario Sunshine disc (North American, "
						+ "GMSE01) and needs about %.1f GB."
				: "%s is made by %s. Download it from its page (the .7z file, do not unpack it), then pick the "
						+ "downloaded file here. It is made from your own Super Mario Sunshine disc (North American, "
						+ "GMSE01) and needs about %.1f GB.";
		// Size shown in GB: imageSize 4,700,000,000 gives "4.7".
		activity.choice(L.t("Install %s", release.name),
				L.t(format, release.name, release.credits, release.imageSize / 1e9),
				new String[]{L.t("Open download page"), L.t("Pick downloaded file")},
				new Runnable[]{() -> openPage(activity, release.page), () -> pick(activity, PICK_TRANSLATION)});
	}

	/** How a translation is downloaded by hand and picked. */
	static void translation(AppActivity activity, Mods.Release release) {
		activity.choice(L.t("Install %s", EclipseMod.languageName(release)),
				L.t("The %s translation is made by %s. Download it from its page (the .7z file, "
						+ "do not unpack it), then pick the downloaded file here. It is made from your own disc like "
						+ "the game itself.", EclipseMod.languageName(release), release.credits),
				new String[]{L.t("Open download page"), L.t("Pick downloaded file")},
				new Runnable[]{() -> openPage(activity, release.page), () -> pick(activity, PICK_TRANSLATION)});
	}

	/**
	 * A picked file: an .xdelta is recognized by its name, anything else by its size,
	 * and a known one is handed to the installer.
	 */
	static void picked(AppActivity activity, Uri file) {
		// Defaults stay at -1 and "" when the query throws, returns no row or returns nulls. Then
		// the name check fails and the size lookup gets -1.
		long size = -1;
		String name = "";
		try (Cursor cursor = activity.getContentResolver().query(file,
				new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				if (!cursor.isNull(0)) {
					size = cursor.getLong(0);
				}
				if (!cursor.isNull(1)) {
					name = cursor.getString(1);
				}
			}
		} catch (Exception ignored) {
		}
		// .xdelta is matched by name, ignoring case; anything else is matched by its reported
		// size.
		Mods.Release release = name.toLowerCase(Locale.ROOT).endsWith(".xdelta")
				? Mods.pickedPatch(name)
				: Mods.pickedOfSize(size);
		// Null when neither the name nor the size matched a known release.
		if (release == null) {
			activity.choice(L.t("Not a known file"),
					L.t("This file is none of the mods and translations listed. Pick the .7z file "
							+ "as downloaded from its page, not unpacked."),
					new String[]{L.t("OK")}, new Runnable[]{null});
			return;
		}
		ModInstallActivity.start(activity, release, file);
	}

	/** How to get Super Mario Eclipse's HD texture pack. */
	static void textures(AppActivity activity) {
		activity.choice(L.t("HD textures"),
				L.t("The HD texture pack for Super Mario Eclipse is made by ExampleCreator. Download "
						+ "the texture pack's .zip from its page, then import it here. The packs are large (several "
						+ "GB, and unpacked about twice that), and big textures need a lot of the device's memory."),
				new String[]{L.t("Open download page"), L.t("Import downloaded file")},
				new Runnable[]{
						() -> openPage(activity, "https://downloads.example/SuperMarioEclipse-TexturePacks/releases"),
						() -> pick(activity, PICK_TEXTURES)});
	}

	/**
	 * Resolves to hd/textures under EclipseMod.dir, not to the DataDir folder that ownPackOn
	 * checks.
	 */
	static File texturesDir(Context context) {
		return new File(new File(EclipseMod.dir(context), "hd"), "textures");
	}
}
