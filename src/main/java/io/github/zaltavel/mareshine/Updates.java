/*
 * Checks the project's GitHub releases for a newer build, asks the user, downloads the APK and
 * installs it over the running app. Both lookups run the HTTP request on a background thread and
 * post the outcome to the main looper. Check results are remembered in a static cache and in the
 * "updates" preferences, so found() can report them later. Version order comes from compare(),
 * which also decides whether a release counts as newer than the installed one. A download must
 * pass a size check and a signer check before the file goes to a PackageInstaller session, whose
 * result comes back through the InstallResult receiver.
 */
package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Updates {
	static final String REPO = "example-user/mareshine";
	static final String SETTING = "SMS_UPDATE_CHECK";
	static final String BETA_SETTING = "SMS_UPDATE_BETA";
	private static final String PREFS = "updates";
	/**
	 * Set once an automatic check starts, so at most one runs per process; it is reset only when
	 * that check fails.
	 */
	private static boolean sChecked;
	/**
	 * In-memory copy of the last check's result, null when nothing newer was found; found() reads
	 * it before falling back to the stored JSON.
	 */
	private static Release sFound;

	private Updates() {}

	/**
	 * Filled by parse() from a release's JSON; apkUrl stays null when no asset name ends in .apk,
	 * and apkSize is -1 when the size is unknown.
	 */
	static final class Release {
		String tag, name, notes, page, apkUrl;
		long apkSize;
	}

	/**
	 * A '-' anywhere marks a pre-release, e.g. 2.0-rc1.
	 */
	static boolean isBeta(String version) { return version.contains("-"); }
	/**
	 * An explicit setting wins; without one, beta updates are on only when the installed version
	 * itself has a '-' suffix, e.g. 2.1-beta3.
	 */
	static boolean betaEnabled(Context context) {
		String setting = Settings.read(context).get(BETA_SETTING);
		return setting != null ? setting.equals("1") : isBeta(CrashLog.BuildConfigInfo.version(context));
	}
	static boolean autoEnabled(Context context) {
		// Automatic checks are on unless the setting is exactly "0"; a missing setting counts as
		// "1".
		return !"0".equals(Settings.read(context).getOrDefault(SETTING, "1"));
	}
	/**
	 * Returns the cached or stored release only while it is still worth offering: null when none
	 * is known, when its tag was ignored in ask(), or when compare() ranks it not above the
	 * installed version, e.g. after that update was installed.
	 */
	static Release found(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Release found = sFound;
		if (found == null) {
			try {
				// An empty or missing stored value fails to parse here and ends in the null return
				// below.
				JSONObject json = new JSONObject(prefs.getString("found", ""));
				found = new Release();
				found.tag = json.getString("tag");
				found.name = json.optString("name", found.tag);
				found.notes = json.optString("notes", "");
				found.page = json.optString("page");
				found.apkUrl = json.optString("apk");
				found.apkSize = json.optLong("size", -1L);
			}
			catch (Exception e) {
				return null;
			}
		}
		return found.tag.equals(prefs.getString("skip", "")) || compare(found.tag, CrashLog.BuildConfigInfo.version(context)) <= 0 ? null : found;
	}
	/**
	 * Tag without a leading v or V, for display, e.g. v1.4 shows as 1.4.
	 */
	static String version(Release release) { return release.tag.replaceFirst("^[vV]", ""); }

	/**
	 * The callback gets a release only if it is newer, not ignored, and the activity is still
	 * alive when the result arrives.
	 */
	static void autoCheck(Activity activity, Consumer<Release> found) {
		if (sChecked || !autoEnabled(activity))
			return;
		sChecked = true;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		check(activity, (release, error) -> autoCheckResult(activity, prefs, found, release, error));
	}

	private static void autoCheckResult(Activity activity, SharedPreferences prefs, Consumer found, Release release, String error) {
		if (error != null) {
			// allow another attempt after a failed check
			sChecked = false;
			return;
		}
		// Stored even when the activity has gone away, so found() still reflects this check; a
		// null release clears the stored one.
		remember(activity, release);
		if (release == null || release.tag.equals(prefs.getString("skip", "")) || activity.isFinishing() || activity.isDestroyed())
			return;
		found.accept(release);
	}

	/**
	 * Updates both the static cache and the stored JSON; if building the JSON throws, the stored
	 * entry keeps its old value while the cache still changes.
	 */
	private static void remember(Context context, Release release) {
		sFound = release;
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		if (release == null)
			prefs.remove("found");
		else {
			try {
				prefs.putString("found", new JSONObject()
				.put("tag", release.tag).put("name", release.name).put("notes", release.notes)
				.put("page", release.page).put("apk", release.apkUrl).put("size", release.apkSize)
				.toString());
			}
			catch (Exception ignored) {}
		}
		prefs.apply();
	}

	/**
	 * Unlike autoCheck, this ignores the auto setting and the skip tag, and reports errors and an
	 * up-to-date result with a toast.
	 */
	static void manualCheck(Activity activity) {
		check(activity, (release, error) -> manualCheckResult(activity, release, error));
	}

	private static void manualCheckResult(Activity activity, Release release, String error) {
		// An error leaves the previously remembered release untouched.
		if (error == null)
			remember(activity, release);
		if (activity.isFinishing() || activity.isDestroyed())
			return;
		if (error != null)
			Toast.makeText(activity, L.t("Could not check for updates: %s", error), Toast.LENGTH_LONG).show();
		else if (release == null)
			Toast.makeText(activity, L.t("Mareshine is up to date (%s).", CrashLog.BuildConfigInfo.version(activity)), Toast.LENGTH_LONG).show();
		else
			ask(activity, release, null);
	}

	interface Result { void done(Release release, String error); }

	/**
	 * Reads the installed version and beta choice on the calling thread, does the network work on
	 * a background thread, then calls result on the main thread with a release, an error message,
	 * or neither, never both.
	 */
	private static void check(Context context, Result result) {
		Handler handler = new Handler(Looper.getMainLooper());
		String current = CrashLog.BuildConfigInfo.version(context);
		boolean beta = betaEnabled(context);
		new Thread(() -> {
			Release release = null;
			String error = null;
			try {
				Release found = beta ? newest() : latest();
				// Only a strictly newer release with an APK asset is passed on; e.g. tag v1.4
				// against installed 1.4 compares as 0 and yields null.
				release = found == null || compare(found.tag, current) <= 0 || found.apkUrl == null ? null : found;
			}
			catch (Exception e) {
				// Exceptions without a message are reported by class name, so the error is never
				// null on failure.
				error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			}
			Release final_release = release;
			String final_error = error;
			handler.post(() -> result.done(final_release, final_error));
		}, "UpdateCheck").start();
	}

	/**
	 * get() maps a 404 to null, so when the repository has no such release the result is null
	 * rather than an error.
	 */
	private static Release latest() throws Exception {
		String body = get("https://api.github.com/repos/" + REPO + "/releases/latest");
		return body == null ? null : parse(new JSONObject(body));
	}

	/**
	 * Beta mode: scans only the first page of up to 30 releases, skips drafts but keeps
	 * pre-releases, and picks the highest tag by compare() among those with an APK; on a tie the
	 * earlier entry stays.
	 */
	private static Release newest() throws Exception {
		String body = get("https://api.github.com/repos/" + REPO + "/releases?per_page=30");
		if (body == null)
			return null;
		JSONArray releases = new JSONArray(body);
		Release newest = null;
		for (int i = 0; i < releases.length(); i++) {
			JSONObject json = releases.getJSONObject(i);
			if (json.optBoolean("draft"))
				continue;
			Release candidate = parse(json);
			if (candidate.apkUrl != null && (newest == null || compare(candidate.tag, newest.tag) > 0))
				newest = candidate;
		}
		return newest;
	}

	/**
	 * Same scan as newest(), but it also drops anything flagged prerelease or whose tag carries a
	 * '-' suffix, so an unflagged pre-release tag is still excluded.
	 */
	private static Release newestStable() throws Exception {
		String body = get("https://api.github.com/repos/" + REPO + "/releases?per_page=30");
		if (body == null)
			return null;
		JSONArray releases = new JSONArray(body);
		Release newest = null;
		for (int i = 0; i < releases.length(); i++) {
			JSONObject json = releases.getJSONObject(i);
			if (json.optBoolean("draft") || json.optBoolean("prerelease"))
				continue;
			Release candidate = parse(json);
			if (candidate.apkUrl == null || isBeta(version(candidate)))
				continue;
			if (newest == null || compare(candidate.tag, newest.tag) > 0)
				newest = candidate;
		}
		return newest;
	}
	/**
	 * Looks up the newest stable release off the main thread and offers to install it; the dialog
	 * appears only if the activity is still alive when the result arrives.
	 */
	static void backToStable(Activity activity) {
		Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> backToStableCheck(handler, activity), "StableCheck").start();
	}

	private static void backToStableCheck(Handler handler, Activity activity) {
		Release stable = null;
		String error = null;
		try { stable = newestStable(); }
		catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(); }
		Release final_stable = stable;
		String final_error = error;
		handler.post(() -> {
			if (activity.isFinishing() || activity.isDestroyed())
				return;
			// Null means either a failed request, whose message is shown, or no stable release
			// with an APK in the scanned page.
			if (final_stable == null) {
				new DlDialog(activity).setTitle(L.t("No stable version found"))
				.setMessage(final_error == null ? L.t("Try again later.") : final_error)
				.setPositiveButton(L.t("OK"), null).show();
				return;
			}
			new DlDialog(activity).setTitle(L.t("Back to the stable version %s?", version(final_stable)))
			.setMessage(L.t("It is installed over this beta (%s). Your saves, mods and settings stay. Beta versions are no longer offered.", CrashLog.BuildConfigInfo.version(activity)))
			.setPositiveButton(L.t("Yes"), (dialog, which) -> {
				Map<String, String> settings = Settings.read(activity);
				// Beta is switched off before the download starts, so later checks use latest()
				// and stop offering betas even if this download fails.
				settings.put(BETA_SETTING, "0");
				Settings.write(activity, settings);
				download(activity, final_stable);
			})
			.setNegativeButton(L.t("Cancel"), null).show();
		});
	}

	/**
	 * Returns the whole body as a UTF-8 string, null for 404, and throws "HTTP <code>" for any
	 * other non-200 status; the connection is closed in every case.
	 */
	private static String get(String urlString) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(15000);
		connection.setRequestProperty("Accept", "application/vnd.github+json");
		connection.setRequestProperty("User-Agent", "Mareshine updater");
		try {
			if (connection.getResponseCode() == 404)
				return null;
			if (connection.getResponseCode() != 200)
				throw new Exception("HTTP " + connection.getResponseCode());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream input = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int read; (read = input.read(buffer)) > 0;)
					output.write(buffer, 0, read);
			}
			return output.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * Missing keys never throw: tag and notes default to empty, name to the tag, and page to the
	 * repository's releases page.
	 */
	private static Release parse(JSONObject json) {
		Release release = new Release();
		release.tag = json.optString("tag_name", "");
		release.name = json.optString("name", release.tag);
		release.notes = json.optString("body", "");
		release.page = json.optString("html_url", "https://github.com/" + REPO + "/releases");
		JSONArray assets = json.optJSONArray("assets");
		for (int i = 0; assets != null && i < assets.length(); i++) {
			JSONObject asset = assets.optJSONObject(i);
			// Takes the first asset whose name ends in .apk in any letter case; later APK assets
			// are ignored.
			if (asset != null && asset.optString("name").toLowerCase().endsWith(".apk")) {
				release.apkUrl = asset.optString("browser_download_url");
				release.apkSize = asset.optLong("size", -1L);
				break;
			}
		}
		return release;
	}

	// Compares the numeric parts first; a pre-release suffix after '-' ranks below the plain version.
	static int compare(String left, String right) {
		// A leading v or V is dropped, e.g. v1.2.0 against 1.2 gives 0, because numbers() pads the
		// shorter list with zeros.
		String a = left.replaceFirst("^[vV]", "");
		String b = right.replaceFirst("^[vV]", "");
		int leftPre = a.indexOf('-');
		int rightPre = b.indexOf('-');
		int n = numbers(leftPre < 0 ? a : a.substring(0, leftPre),
		                rightPre < 0 ? b : b.substring(0, rightPre));
		if (n != 0)
			return n;
		// When the numbers match but only one side has a suffix, the plain one is newer, e.g.
		// 1.3-beta2 against 1.3 gives -1.
		if ((leftPre < 0) != (rightPre < 0))
			return leftPre < 0 ? 1 : -1;
		// When both sides have a suffix, their digit runs decide and the letters are ignored, e.g.
		// beta2 against beta10 compares 2 with 10 and gives -1.
		return leftPre < 0 ? 0 : numbers(a.substring(leftPre + 1), b.substring(rightPre + 1));
	}

	/**
	 * Splits on non-digit runs and compares each number in turn, counting missing or empty parts
	 * as 0; a leading non-digit leaves an empty first part, e.g. "beta2" becomes ["", "2"]. A
	 * digit run too large for int makes parseInt throw NumberFormatException.
	 */
	private static int numbers(String left, String right) {
		String[] a = left.split("[^0-9]+");
		String[] b = right.split("[^0-9]+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return Integer.compare(x, y);
		}
		return 0;
	}

	// Strips basic Markdown and joins wrapped lines within each paragraph, except for list items.
	static String plainNotes(String source) {
		// Link syntax [text](target) keeps only the text, and hashes at the start of a line are
		// removed. Bold marks, underscores pairs and backticks are also removed, as are single
		// asterisks unless a letter or digit sits on both sides, e.g. a*b stays.
		String t = source.replace("\r", "")
		.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1")
		.replaceAll("(?m)^#+\\s*", "")
		.replaceAll("\\*\\*|__|`|(?<![A-Za-z0-9])\\*|\\*(?![A-Za-z0-9])", "");
		StringBuilder result = new StringBuilder();
		// Paragraphs are split on blank lines, including lines that hold only whitespace, and are
		// rejoined with one blank line.
		for (String paragraph : t.split("\n\\s*\n")) {
			String item = paragraph.trim();
			if (item.isEmpty())
				continue;
			// Paragraphs starting with - or • keep their line breaks, so each list entry stays on
			// its own line; other paragraphs have wrapped lines joined with single spaces.
			if (!item.matches("(?s)^[-•].*"))
				item = item.replaceAll("\\s*\n\\s*", " ");
			if (result.length() > 0)
				result.append("\n\n");
			result.append(item);
		}
		return result.toString();
	}

	/**
	 * Yes starts download(); Ignore stores the tag as the skip value that found() and
	 * autoCheckResult() check. done runs only after Ignore.
	 */
	static void ask(Activity activity, Release release, Runnable done) {
		String notes = plainNotes(release.notes);
		// Long notes are cut at 1200 characters and end with an ellipsis, which keeps the dialog
		// message bounded.
		if (notes.length() > 1200)
			notes = notes.substring(0, 1200) + "…";
		new DlDialog(activity).setTitle(L.t("Update to version %s?", version(release)))
		.setMessage(L.t("You have version %s.", CrashLog.BuildConfigInfo.version(activity)) + (notes.isEmpty() ? "" : "\n\n" + notes))
		.setPositiveButton(L.t("Yes"), (dialog, which) -> download(activity, release))
		.setNegativeButton(L.t("Ignore"), (dialog, which) -> {
			activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("skip", release.tag).apply();
			if (done != null)
				done.run();
		}).show();
	}

	/**
	 * From API 26, without permission to install apps it only offers the settings screen and
	 * returns, so the user must start the update again. Otherwise it shows a cancellable progress
	 * dialog and downloads on a background thread.
	 */
	private static void download(Activity activity, Release release) {
		if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
			new DlDialog(activity).setTitle(L.t("Allow installation from this app"))
			.setMessage(L.t("To install the update, Android needs to allow \"%s\" to install apps. You will be sent to the settings.", activity.getApplicationInfo().loadLabel(activity.getPackageManager())))
			.setPositiveButton(L.t("Continue"), (dialog, which) -> openUnknownSourcesSettings(activity, dialog, which))
			.setNegativeButton(L.t("Cancel"), null).show();
			return;
		}
		if (activity.isDestroyed())
			return;
		Handler handler = new Handler(Looper.getMainLooper());
		// A one-element array, so the dialog's listeners on the main thread can set the flag that
		// the download thread polls.
		boolean[] cancelled = new boolean[1];
		// 24 dp in pixels, e.g. 72 px at density 3.
		int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad, pad, pad);
		ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(100);
		TextView text = new TextView(activity);
		text.setText(L.t("Downloading %s…", release.name));
		content.addView(bar);
		content.addView(text);
		Dialog dialog = new AlertDialog.Builder(activity)
		.setTitle(L.t("Downloading update"))
		.setView(content)
		.setCancelable(true)
		.setOnCancelListener(d -> cancelled[0] = true)
		.setNegativeButton(L.t("Cancel"), (d, which) -> markCancelled(cancelled, d, which))
		.show();
		// Every download writes to the same cache path, replacing any earlier file.
		File apk = new File(activity.getCacheDir(), "update/update.apk");
		// The update folder must exist before FileOutputStream can create the file.
		apk.getParentFile().mkdirs();
		new Thread(() -> downloadApk(release, apk, cancelled, handler, bar, text, activity, dialog), "UpdateDownload").start();
	}

	private static void openUnknownSourcesSettings(Activity activity, DialogInterface dialog, int which) {
		activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
		                                  Uri.parse("package:" + activity.getPackageName())));
	}

	private static void markCancelled(boolean[] cancelled, DialogInterface dialog, int which) {
		cancelled[0] = true;
	}

	/**
	 * Runs on the download thread and does UI work only through handler. Every outcome ends in one
	 * main-thread post that closes the dialog and then either deletes the file quietly
	 * (cancelled), deletes it and explains the error, or installs it.
	 */
	private static void downloadApk(Release release, File apk, boolean[] cancelled, Handler handler, ProgressBar bar, TextView text, Activity activity, Dialog dialog) {
		String error = null;
		try {
			String expectedUrl = release.apkUrl;
			HttpURLConnection connection = (HttpURLConnection) new URL(expectedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("User-Agent", "Mareshine updater");
			// The size from the release listing is preferred; otherwise the Content-Length header
			// is used, and when that is -1 the bar stays at 0.
			long length = release.apkSize > 0 ? release.apkSize : connection.getContentLengthLong();
			long done = 0;
			try (InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(apk)) {
				byte[] buffer = new byte[65536];
				int last = -1;
				for (int read; (read = input.read(buffer)) > 0;) {
					// Checked after each read and before writing, so a cancel takes effect within
					// one buffer; the thrown error is discarded later because the cancelled flag
					// wins.
					if (cancelled[0])
						throw new Exception("cancelled");
					output.write(buffer, 0, read);
					done += read;
					int percent = length > 0 ? (int)(done * 100 / length) : 0;
					// Posts only when the whole percent changes, so there are at most about 101
					// updates; e.g. 5,000,000 of 20,000,000 bytes gives 25.
					if (percent != last) {
						last = percent;
						handler.post(() -> showProgress(bar, percent, text, release, length));
					}
				}
			}
			finally {
				connection.disconnect();
			}
			// This check needs a size from the listing; without one, the file goes straight on to
			// the signer check.
			if (release.apkSize > 0 && done != release.apkSize)
				throw new Exception(L.t("the download is incomplete"));
			// The file is installed only when its package name and signers match the running app.
			if (!sameSigner(activity, apk))
				throw new Exception(L.t("the update is not signed with this app's key"));
		}
		catch (Exception e) {
			error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
		}
		String final_error = error;
		handler.post(() -> {
			if (dialog.isShowing())
				dialog.dismiss();
			if (cancelled[0])
				apk.delete();
			else if (final_error != null) {
				apk.delete();
				new DlDialog(activity).setTitle(L.t("Update failed"))
				.setMessage(L.t("The update could not be installed: %s\n\nYou can also download it from %s", final_error, release.page))
				.setPositiveButton(L.t("OK"), null).show();
			}
			else
				install(activity, apk);
		});
	}

	/**
	 * Runs on the main thread; the percent text is shown only when the total length is known.
	 */
	static void showProgress(ProgressBar bar, int percent, TextView text, Release release, long length) {
		bar.setProgress(percent);
		text.setText(L.t("Downloading %s…", release.name) + (length > 0 ? "  ·  " + percent + " %" : ""));
	}

	/**
	 * Compares the package name, then the downloaded APK's signer list with the installed app's,
	 * element by element and in order; any lookup failure counts as a mismatch.
	 */
	private static boolean sameSigner(Context context, File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			int flag = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
			                                       : PackageManager.GET_SIGNATURES;
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flag);
			PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getPath(), flag);
			if (downloaded == null || !context.getPackageName().equals(downloaded.packageName))
				return false;
			Signature[] a;
			Signature[] b;
			// From API 28 the signers come from signingInfo; earlier versions use the older
			// signatures field, matching the flag chosen above.
			if (Build.VERSION.SDK_INT >= 28) {
				if (installed.signingInfo == null || downloaded.signingInfo == null)
					return false;
				a = installed.signingInfo.getApkContentsSigners();
				b = downloaded.signingInfo.getApkContentsSigners();
			}
			else {
				a = installed.signatures;
				b = downloaded.signatures;
			}
			return a != null && b != null && Arrays.equals(a, b);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Streams the APK into a full-install PackageInstaller session and commits it; the outcome is
	 * reported later through InstallResult, not by this method.
	 */
	private static void install(Activity activity, File apk) {
		PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		int sessionId = -1;
		try {
			sessionId = installer.createSession(params);
			try (PackageInstaller.Session session = installer.openSession(sessionId)) {
				try (InputStream input = new FileInputStream(apk);
				OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
					byte[] buffer = new byte[65536];
					for (int read; (read = input.read(buffer)) > 0;)
						output.write(buffer, 0, read);
					// fsync makes sure the written bytes are persisted before the session is
					// committed.
					session.fsync(output);
				}
				Intent callback = new Intent(activity, InstallResult.class);
				// From API 31 a PendingIntent must declare its mutability; it is mutable so the
				// installer can add the status extras that InstallResult reads.
				int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
				                                        : PendingIntent.FLAG_UPDATE_CURRENT;
				// Using the session id as the request code keeps separate installs from sharing
				// one PendingIntent.
				PendingIntent sender = PendingIntent.getBroadcast(activity, sessionId, callback, flags);
				session.commit(sender.getIntentSender());
			}
		}
		catch (Exception e) {
			// A session created but not committed is given up, not left on the device.
			if (sessionId >= 0)
				installer.abandonSession(sessionId);
			// The toast shows ? when the exception has no message.
			Toast.makeText(activity, L.t("The update could not be installed: %s", e.getMessage() == null ? "?" : e.getMessage()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles the commit result: it launches the system confirmation screen when user action is
	 * needed, shows a toast on failure, and does nothing on success. A missing status counts as
	 * failure.
	 */
	public static final class InstallResult extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
			if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
				Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				if (confirm != null) {
					// Needed because the receiver's context is not an activity.
					confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(confirm);
				}
			}
			else if (status != PackageInstaller.STATUS_SUCCESS) {
				String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
				Toast.makeText(context, L.t("The update could not be installed: %s", message == null ? "?" : message), Toast.LENGTH_LONG).show();
			}
		}
	}
}
