/*
 * Installs a mod release by rebuilding its disc image from the user's own disc. A screen built in
 * code shows a status line, a progress bar and a Cancel button, while a background thread does the
 * work. The worker first checks the user's disc image by MD5 and checks free space. It then
 * downloads the release archive, resuming a .part file, unless a file was handed in as a Uri.
 * After checking the archive's MD5, it finds the patch in a 7z or zip archive (or reads a bare
 * .xdelta) and applies it to the disc image in a temporary folder. If the result's MD5 matches, it
 * moves the image, or for overlay mods only the changed files, into the mod folder and writes
 * mod.json. The UI thread and the worker share mCancel, which every long loop polls, and the
 * worker posts all screen updates through runOnUiThread.
 */
package io.github.zaltavel.mareshine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModInstallActivity extends AppActivity {

	/**
	 * Intent key for the release id, looked up with Mods.release both in onCreate and again in
	 * onActivityResult.
	 */
	static final String EXTRA_ID = "release";
	// a file the user picked already, so the download is skipped
	static final String EXTRA_URI = "uri";
	// folder and option id of the winter frame overlay
	static final String WINTER_FRAME = "winter-frame";
	/**
	 * Request code for the file picker opened from tooLittleMemory and matched in
	 * onActivityResult.
	 */
	private static final int PICK_PATCH = 21;

	private TextView tvStatus;
	private ProgressBar bar;
	private Button btnCancel;

	/**
	 * Cancel button checks whether this thread is still alive to decide between closing the screen
	 * and asking for cancellation.
	 */
	private Thread mWorker;
	/**
	 * Volatile because the UI thread writes it and the worker reads it. Nothing here ever resets
	 * it, so a new attempt needs a new activity instance.
	 */
	private volatile boolean mCancel;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		L.init(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// An unknown or missing release id closes the screen before any view is built or any work
		// starts.
		Mods.Release release = Mods.release(getIntent().getStringExtra(EXTRA_ID));
		if (release == null) {
			finish();
			return;
		}
		String uri = getIntent().getStringExtra(EXTRA_URI);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xFF0A1B30);
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundResource(R.drawable.dl_panel);
		int pad = dpToPx(32);
		panel.setPadding(pad, dpToPx(24), pad, dpToPx(24));
		root.addView(panel, new FrameLayout.LayoutParams(dpToPx(640),
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		TextView title = new TextView(this);
		title.setText((release.name + " " + release.version).toUpperCase(Locale.getDefault()));
		title.setTextColor(0xFFFFC531);
		title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		title.setTextSize(22);
		panel.addView(title);

		tvStatus = new TextView(this);
		tvStatus.setTextColor(0xFFF4F8FF);
		tvStatus.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
		tvStatus.setTextSize(17);
		tvStatus.setPadding(0, dpToPx(12), 0, dpToPx(12));
		panel.addView(tvStatus);

		bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// The bar counts thousandths so progress() can map a fraction directly, e.g. 0.4567
		// becomes 457.
		bar.setMax(1000);
		bar.setProgressTintList(ColorStateList.valueOf(0xFFFFC531));
		panel.addView(bar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(18)));

		btnCancel = new Button(this);
		btnCancel.setText(L.t("Cancel"));
		btnCancel.setTextColor(0xFFF4F8FF);
		btnCancel.setBackgroundResource(R.drawable.dl_row);
		btnCancel.setStateListAnimator(null);
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bp.gravity = Gravity.END;
		bp.topMargin = dpToPx(16);
		panel.addView(btnCancel, bp);
		// While the worker runs, a click only raises mCancel and disables the button; done()
		// re-enables it, and a later click after the worker has ended closes the screen.
		btnCancel.setOnClickListener(v -> {
			if (mWorker == null || !mWorker.isAlive()) {
				finish();
			} else {
				mCancel = true;
				btnCancel.setEnabled(false);
				status(L.t("Cancelling\u2026 (the download continues next time from where it stopped)"));
			}
		});

		setContentView(root);
		btnCancel.requestFocus();
		Uri install = uri != null ? Uri.parse(uri) : null;
		// A null Uri tells run() to use its own download; otherwise the picked file is read
		// instead.
		mWorker = new Thread(() -> run(release, install), "mod-install");
		mWorker.start();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same path as Cancel, so leaving the screen never skips raising the
		// cancel flag.
		btnCancel.performClick();
	}

	private void status(String text) {
		runOnUiThread(() -> tvStatus.setText(text));
	}

	// fraction is 0..1
	private void progress(double fraction) {
		runOnUiThread(() -> bar.setProgress((int) Math.round(fraction * 1000)));
	}

	/**
	 * Only success sets RESULT_OK and fills the bar; on failure the activity result is left
	 * untouched.
	 */
	private void done(boolean ok, String message) {
		runOnUiThread(() -> {
			tvStatus.setText(message);
			btnCancel.setEnabled(true);
			btnCancel.setText(L.t(ok ? "Done" : "Close"));
			if (ok) {
				bar.setProgress(1000);
				setResult(RESULT_OK);
			}
		});
	}

	/**
	 * Decimal units, e.g. 1,500,000,000 bytes gives "1.50 GB".
	 */
	private static String gb(long bytes) {
		return String.format(Locale.ROOT, "%.2f GB", bytes / 1e9);
	}

	/**
	 * Decimal units rounded to whole megabytes, e.g. 2,400,000 bytes gives "2 MB".
	 */
	private static String mb(long bytes) {
		return String.format(Locale.ROOT, "%.0f MB", bytes / 1e6);
	}

	// buffer size for zip reading and downloading
	private static final int WRITE_BUF = 64 * 1024;

	// whether the picked file is a bare .xdelta patch rather than the archive
	private boolean isPatch(Uri uri) {
		if (uri == null) return false;
		// The Uri's own path is tried first; content Uris often don't carry the real file name, so
		// the provider's display name is queried next.
		String name = uri.getLastPathSegment();
		if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".xdelta")) return true;
		try {
			ContentResolver resolver = getContentResolver();
			try (Cursor cursor = resolver.query(uri,
					new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				return cursor != null && cursor.moveToFirst()
						&& !cursor.isNull(0)
						&& cursor.getString(0).toLowerCase(Locale.ROOT).endsWith(".xdelta");
			}
		} catch (Exception e) {
			// Any failure to learn the name counts as "not a patch", so the file is then treated
			// as the release archive.
			return false;
		}
	}

	// unpacking ran out of memory; offers to pick a file unpacked elsewhere
	private void tooLittleMemory(Mods.Release release) {
		// Last path component of the patch entry, e.g. "data/game.xdelta" gives "game.xdelta",
		// named so the user knows which unpacked file to pick.
		String name = release.patch.substring(release.patch.lastIndexOf('/') + 1);
		done(false, L.t("Not enough memory on this device to unpack %s here.", release.file));
		// Called from the worker thread, so the dialog is posted to the UI thread; the Close
		// choice has no action.
		runOnUiThread(() -> choice(L.t("Not enough memory"),
				L.t("This device gives Mareshine too little memory to unpack %s. Unpack it with another app (for example ZArchiver), then pick the file %s from the unpacked folder here. The result is checked as usual.", release.file, name),
				new String[]{L.t("Pick unpacked file"), L.t("Close")},
				new Runnable[]{() -> Pickers.openFile(this, PICK_PATCH), null}));
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// A picked file starts a fresh instance with that Uri and this one finishes, so the new
		// run begins with a clear cancel flag and a fresh screen.
		if (request == PICK_PATCH && result == RESULT_OK && data != null
				&& data.getData() != null) {
			Mods.Release release = Mods.release(getIntent().getStringExtra(EXTRA_ID));
			if (release == null) return;
			start(this, release, data.getData());
			finish();
		}
	}

	// failures are reported on screen
	private void run(Mods.Release release, Uri install) {
		// For a bare patch the archive MD5 check is skipped: md5 keeps release.md5 below, so the
		// comparison at the archive check passes.
		boolean patch = isPatch(install);
		File root = Mods.dir(this);
		File downloads = new File(root, ".downloads");
		// Eclipse releases go into EclipseMod's own folder; every other release goes into a folder
		// named after its id under the mods root.
		File target = release.isEclipse()
				? EclipseMod.dir(this) : new File(root, release.id);
		File file = new File(downloads, release.file);
		File part = new File(downloads, release.file + ".part");
		File tmp = new File(root, "." + release.id + ".tmp");
		try {
			File iso = LauncherActivity.findIsoFile(this);
			if (iso == null) {
				done(false, L.t("No disc image found. Pick your Super Mario Sunshine disc image in the launcher first."));
				return;
			}

			// md5 returns null only when cancelled, which is why null is reported as "Cancelled."
			String check = md5(iso, L.t("Checking your disc image\u2026"));
			if (check == null) {
				done(false, L.t("Cancelled."));
				return;
			}
			if (!release.sourceMd5.equalsIgnoreCase(check)) {
				done(false, L.t("%s is made for the North American disc (GMSE01, the unmodified 1:1 ISO), and yours is another (MD5 %s). Compressed or trimmed images (CISO, NKit, RVZ) do not work.", release.name, check));
				return;
			}

			downloads.mkdirs();
			// an overlay also extracts the files the mod changes
			long needed = release.imageSize + (release.overlay ? release.imageSize / 3 : 0)
					+ (install == null && file.length() != release.size ? release.size - part.length() : 0)
					+ 200L * 1024 * 1024;
			// Worked case: imageSize 1,400,000,000 with overlay adds 466,666,666, a 600 MB archive
			// with 100 MB already in .part adds 500,000,000, plus a 209,715,200-byte margin,
			// totalling about 2.58 GB.
			if (root.getUsableSpace() < needed) {
				done(false, L.t("Not enough free space in %s: about %s is needed, %s is free.", root.getAbsolutePath(), gb(needed), gb(root.getUsableSpace())));
				return;
			}

			// A complete download from an earlier run, recognised only by its length, is reused
			// without contacting the server.
			if (install == null && file.length() != release.size) {
				download(release, part, file);
				if (mCancel) {
					done(false, L.t("Cancelled. The download continues next time from where it stopped."));
					return;
				}
			}

			String md5 = release.md5;
			if (!patch) {
				// A picked Uri's length is not known here, so the release size serves as the total
				// for the progress display.
				try (InputStream in = open(install, file)) {
					md5 = md5(in, install != null ? release.size : file.length(),
							L.t("Checking the download\u2026"));
				}
			}
			if (md5 == null) {
				done(false, L.t("Cancelled."));
				return;
			}
			// Only our own bad download is deleted, so the next attempt fetches it again; a file
			// the user picked is left alone.
			if (!release.md5.equalsIgnoreCase(md5)) {
				if (install != null) {
					done(false, L.t("This file is not %s %s (MD5 %s). Download it again from its page.", release.name, release.version, md5));
				} else {
					file.delete();
					done(false, L.t("The download is damaged (MD5 %s). It was deleted; please try again.", md5));
				}
				return;
			}

			// Clears anything an earlier failed attempt left in the temporary folder before the
			// new image is written there.
			TexturePackActivity.remove(tmp);
			tmp.mkdirs();
			File image = new File(tmp, release.image);
			if (patch) {
				// the file from the user's storage instead of our download
				try (InputStream in = getContentResolver().openInputStream(install)) {
					if (in == null) throw new IOException("cannot open " + install);
					md5 = applyPatch(release, iso, in, image);
				}
			} else if (!release.file.toLowerCase(Locale.ROOT).endsWith(".zip")) {
				// A picked 7z is opened through a file descriptor so SevenZFile gets a seekable
				// channel; without a Uri the downloaded file is opened directly. The resources
				// close in reverse order.
				try (ParcelFileDescriptor descriptor = install != null
						? getContentResolver().openFileDescriptor(install, "r") : null;
					 FileInputStream input = descriptor != null
						? new FileInputStream(descriptor.getFileDescriptor()) : null;
					 SevenZFile archive = input != null
						? SevenZFile.builder().setSeekableByteChannel(input.getChannel()).get()
						: SevenZFile.builder().setFile(file).get()) {
					SevenZArchiveEntry entry;
					// Reset to null so an archive without the patch entry is caught by the check
					// after the branches.
					md5 = null;
					while ((entry = archive.getNextEntry()) != null) {
						if (entry.getName().replace('\\', '/').equals(release.patch)) {
							// SevenZFile reads the data of the current entry
							md5 = applyPatch(release, iso, new InputStream() {
								@Override
								public int read() throws IOException {
									return archive.read();
								}
								@Override
								public int read(byte[] b, int off, int len) throws IOException {
									return archive.read(b, off, len);
								}
							}, image);
							break;
						}
					}
				}
			} else {
				try (InputStream in = open(install, file);
					 ZipInputStream archive = new ZipInputStream(
						new BufferedInputStream(in, WRITE_BUF))) {
					ZipEntry entry;
					md5 = null;
					while ((entry = archive.getNextEntry()) != null) {
						if (entry.getName().replace('\\', '/').equals(release.patch)) {
							// ZipInputStream reports end of stream at the end of the current
							// entry, so applyPatch sees only the patch bytes.
							md5 = applyPatch(release, iso, archive, image);
							break;
						}
					}
				}
			}
			if (md5 == null) throw new IOException(L.t("The download has no %s.", release.patch));
			if (!release.resultMd5.equalsIgnoreCase(md5)) {
				TexturePackActivity.remove(tmp);
				done(false, L.t("The patched image is not the expected one (MD5 %s). Nothing was installed.", md5));
				return;
			}

			if (release.overlay) {
				// an overlay mod keeps only the files it changes
				File unpacked = new File(tmp, "files");
				long[] last = {0};
				// Progress is throttled to one update per 250 ms, and the callback returns false
				// once cancellation is requested.
				ModGame.extract(iso, image, unpacked, (unp, total) -> {
					long now = System.currentTimeMillis();
					if (now - last[0] > 250) {
						last[0] = now;
						status(L.t("Keeping the files %s changes\u2026", release.name) + pct(unp, total));
						progress(unp / (double) total);
					}
					return !mCancel;
				});
				status(L.t("Installing\u2026"));
				target.mkdirs();
				// Files from an earlier install are removed first so the freshly unpacked folder
				// takes their place.
				TexturePackActivity.remove(new File(target, "files"));
				if (!unpacked.renameTo(new File(target, "files"))) {
					throw new IOException("cannot move the files to " + target);
				}
				// The overlay is recorded with the disc id read from the patched image, while that
				// image still exists in the temporary folder.
				installed(release, target, image, ModGame.discId(image));
				TexturePackActivity.remove(tmp);
				// Only our own download is deleted; a picked file belongs to the user, and the
				// final message tells them it can go.
				if (install == null) file.delete();
			} else {
				status(L.t("Installing\u2026"));
				target.mkdirs();
				File move = new File(target, release.image);
				// An older image of the same name is removed first so the rename can put the new
				// one in its place.
				move.delete();
				if (!image.renameTo(move)) throw new IOException("cannot move the image to " + target);
				TexturePackActivity.remove(tmp);
				if (install == null) file.delete();
				if (release.isEclipse()) {
					EclipseMod.installed(this, release);
				} else {
					installed(release, target, move, null);
				}
			}
			// Extra code is fetched only for releases marked as code that ModPlugin recognises.
			if (release.code && ModPlugin.known(this, release.id) != null) {
				ModPlugin.fetch(this, release.id, target);
			}
			String text = L.t("%s is installed and switched on. Play starts it; switch it off in Mods to play Super Mario Sunshine again.", release.name);
			if (install != null) text += "\n\n" + L.t("The downloaded file is not needed any more and can be deleted.");
			done(true, text);
		} catch (Exception e) {
			TexturePackActivity.remove(tmp);
			done(false, L.t(mCancel ? "Cancelled: %s" : "Failed: %s", e.getMessage()));
		} catch (OutOfMemoryError e) {
			TexturePackActivity.remove(tmp);
			tooLittleMemory(release);
		}
	}

	// builds the mod's image from the disc; returns its MD5
	private String applyPatch(Mods.Release release, File iso, InputStream patch, File output)
			throws IOException {
		long[] last = {0};
		// A 1 MiB buffer sits in front of the patch stream. Progress is clamped at 1 because the
		// reported position is measured against the expected image size.
		return Vcdiff.apply(iso, new BufferedInputStream(patch, 1 << 20), output, location -> {
			long now = System.currentTimeMillis();
			if (now - last[0] > 250) {
				last[0] = now;
				status(L.t("Making %s from your disc\u2026 %s of %s", release.name, mb(location), mb(release.imageSize))
						+ pct(location, release.imageSize));
				progress(Math.min(1, location / (double) release.imageSize));
			}
			return !mCancel;
		});
	}

	private void download(Mods.Release release, File part, File file) throws IOException {
		IOException failure = null;
		// Sources are tried in order. Each one resumes from whatever the previous one left in
		// .part, and the last error is thrown if none delivers the full size.
		for (String url : release.urls) {
			try {
				downloadFrom(url, release, part);
				// A cancelled transfer returns without an error, leaving .part in place; run()
				// then reports the cancellation itself.
				if (mCancel) return;
				// Completion is judged by the file length, not by the transfer ending cleanly, so
				// a stream that ends early moves on to the next source.
				if (part.length() == release.size) {
					if (!part.renameTo(file)) throw new IOException("cannot rename the download");
					return;
				}
				failure = new IOException("download incomplete (" + mb(part.length())
						+ " of " + mb(release.size) + ")");
			} catch (IOException e) {
				failure = e;
			}
		}
		throw failure != null ? failure : new IOException("no download source");
	}

	// continues where the last attempt stopped, when the server allows that
	private void downloadFrom(String url, Mods.Release release, File part) throws IOException {
		// Redirects are followed by hand so the Range header is sent again on every hop and
		// relative Location values resolve against the current URL; eight requests in all, then it
		// gives up.
		for (int redirects = 0; redirects < 8; redirects++) {
			long have = part.length();
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestProperty("User-Agent", "Mareshine mod installer");
			con.setConnectTimeout(20000);
			con.setReadTimeout(30000);
			try {
				if (have > 0) con.setRequestProperty("Range", "bytes=" + have + "-");
				int code = con.getResponseCode();
				if (code / 100 == 3) {
					url = new URL(new URL(url), con.getHeaderField("Location")).toString();
					continue;
				}
				// 416 with a .part already at full size means nothing is left to fetch.
				if (code == 416 && have == release.size) return;
				if (code != 200 && code != 206) throw new IOException("HTTP " + code);
				boolean partial = code == 206;
				// A 200 answer means the server ignored the range, so .part is overwritten from
				// the start instead of appended to.
				if (!partial) have = 0;

				long last = 0;
				byte[] buf = new byte[WRITE_BUF];
				try (InputStream in = con.getInputStream();
					 OutputStream out = new FileOutputStream(part, partial)) {
					for (int read; (read = in.read(buf)) > 0; ) {
						// Stopping here keeps the bytes written so far in .part for the next
						// resume.
						if (mCancel) return;
						out.write(buf, 0, read);
						have += read;

						long now = System.currentTimeMillis();
						if (now - last > 250) {
							last = now;
							status(L.t("Downloading %s\u2026 %s of %s", release.name, mb(have), mb(release.size))
									+ pct(have, release.size));
							progress(have / (double) release.size);
						}
					}
				}
				return;
			} finally {
				con.disconnect();
			}
		}
		throw new IOException("too many redirects");
	}

	// writes mod.json for the Mods screen and switches the mod on
	private void installed(Mods.Release release, File target, File file, String discId)
			throws Exception {
		// The longer "about" text is used when present; otherwise the release description fills
		// that field.
		JSONObject info = new JSONObject()
				.put("id", release.id)
				.put("name", release.name)
				.put("version", release.version)
				.put("author", release.author)
				.put("description", release.about.isEmpty() ? release.description : release.about)
				.put("code", release.code)
				.put("page", release.page);
		// an overlay mod is listed as a game with its own disc id
		if (discId != null) {
			info.put("game", true);
			info.put("disc_id", discId);
		} else {
			info.put("image", release.image);
		}
		if (release.rating >= 0) info.put("rating", release.rating);
		if (!release.preview.isEmpty()) {
			info.put("preview", release.preview);
		}
		if (release.incompatible.length > 0) info.put("incompatible",
				new JSONArray(Arrays.asList(release.incompatible)));
		JSONArray options = new JSONArray();
		// optional winter frame overlay
		if (release.winterFrame && winterFrame(new File(target, WINTER_FRAME))) {
			options.put(new JSONObject()
					.put("type", "toggle").put("id", WINTER_FRAME).put("label", "Winter Frame")
					.put("default", true).put("folder", WINTER_FRAME));
		}
		options.put(new JSONObject().put("type", "link")
				.put("label", "Website").put("url", release.page));
		info.put("options", options);

		File icon = new File(target, "disc.png");
		File banner = new File(target, "icon.png");
		// A failed asset copy deletes the partial file so the isFile check below falls back to the
		// banner.
		if (release.icon.startsWith("asset:")) {
			try (InputStream in = getAssets().open(release.icon.substring("asset:".length()));
				 OutputStream out = new FileOutputStream(icon)) {
				byte[] buf = new byte[65536];
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			} catch (IOException e) {
				icon.delete();
			}
		}
		// Without a disc icon, a banner is drawn from the mod's image; for overlays this is the
		// temporary image, which still exists at this point.
		if (!icon.isFile()) {
			Bitmap logo = EclipseMod.banner(file);
			if (logo != null) try (OutputStream out = new FileOutputStream(banner)) {
				logo.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		if (icon.isFile()) info.put("icon", "disc.png");
		else if (banner.isFile()) info.put("icon", "icon.png");
		// Image mods keep only their current image among .iso files. Overlay mods, marked by a
		// disc id, keep no .iso at all, since only the changed files are stored.
		File[] old = target.listFiles();
		if (old != null) for (File f : old) {
			if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".iso")) continue;
			if (discId == null && f.getName().equals(release.image)) continue;
			f.delete();
		}
		try (OutputStream out = new FileOutputStream(new File(target, "mod.json"))) {
			out.write(info.toString(2).getBytes("UTF-8"));
		}
		// switched on right away
		Mods.setEnabled(this, release.id, true);
	}

	// copies the winter frame overlays into the mod's folder
	private boolean winterFrame(File target) {
		// Frames are fetched only when not already complete; if neither holds, no option is added.
		if (!WinterFrame.complete(this) && !WinterFrame.fetch(this)) return false;
		File[] frames = WinterFrame.dir(this).listFiles(
				(dir, name) -> name.startsWith("overlay") && name.endsWith(".png"));
		File out = new File(target, "frames");
		boolean copied = false;
		for (File f : frames != null ? frames : new File[0]) {
			out.mkdirs();
			File copy = new File(out, f.getName());
			try (InputStream in = new FileInputStream(f);
				 OutputStream os = new FileOutputStream(copy)) {
				byte[] buf = new byte[65536];
				for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
				copied = true;
			} catch (IOException e) {
				copy.delete();
			}
		}
		// True only if at least one frame was copied and overlay.png is among them.
		return copied && new File(out, "overlay.png").isFile();
	}

	// the file picked by the user, or the download before
	private InputStream open(Uri install, File file) throws IOException {
		// The caller owns the returned stream and closes it, as run() does with
		// try-with-resources.
		if (install == null) return new FileInputStream(file);
		InputStream in = getContentResolver().openInputStream(install);
		if (in == null) throw new IOException("cannot open " + install);
		return in;
	}

	private String md5(File file, String label) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return md5(in, file.length(), label);
		}
	}

	// null if cancelled
	private String md5(InputStream in, long total, String label) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// size is at least 1 so an empty input cannot divide by zero in the progress display.
		long read = 0, last = 0, size = Math.max(1, total);
		byte[] buf = new byte[1 << 20];
		for (int n; (n = in.read(buf)) > 0; ) {
			if (mCancel) return null;
			digest.update(buf, 0, n);
			read += n;
			long now = System.currentTimeMillis();
			if (now - last > 250) {
				last = now;
				status(label + pct(read, size));
				progress(read / (double) size);
			}
		}
		StringBuilder md5 = new StringBuilder();
		// Two lowercase hex digits per byte give 32 characters; the callers compare with
		// equalsIgnoreCase, so letter case never matters.
		for (byte b : digest.digest()) md5.append(String.format(Locale.ROOT, "%02x", b));
		return md5.toString();
	}

	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		// E.g. 32 dp at density 2.625 gives 84 px.
		return Math.round(dp * density);
	}

	/**
	 * Without a Uri the installer downloads the release archive itself.
	 */
	static void start(Context context, Mods.Release release) {
		context.startActivity(new Intent(context, ModInstallActivity.class)
				.putExtra(EXTRA_ID, release.id));
	}

	// the file is found already, download step can be skipped
	static void start(Context context, Mods.Release release, Uri file) {
		// file must not be null, since its string form is stored as the Uri extra.
		context.startActivity(new Intent(context, ModInstallActivity.class)
				.putExtra(EXTRA_ID, release.id)
				.putExtra(EXTRA_URI, file.toString()));
	}
}
