/*
 * Gathers the game logs and the newest crash, ANR and hang files into one text file in the cache,
 * then hands it to a share sheet or a save picker, or copies a shortened form to the clipboard.
 * collect rebuilds that file on each call after emptying its cache folder. share and save each
 * call collect first, while saveTo only reads the file that a prior save left behind. So save must
 * run before the picker's result reaches saveTo. The nested provider serves files from that same
 * folder by name and read-only, so the URI built in share resolves to the file collect just wrote.
 */
package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sharing the game's own log files: the game log (see {@link CrashLog#dir}) plus the
 * most recent crash logs, merged into one text share, or the log copied to the
 * clipboard.
 *
 * <p>The share is a single generated text file served through the
 * {@link LogShare.Provider} content provider, so the share sheet gets a {@code content://} URI.
 * The clipboard copy is only the game log's last 200 KB, plus the newest ANR trace.
 */
final class LogShare {
	private static final String AUTHORITY = "io.github.example.mareshine.logs";
	/**
	 * The clipboard copy starts 200 * 1024 = 204800 bytes before the end of the game log.
	 */
	private static final int CLIPBOARD_BYTES = 200 * 1024;
	/**
	 * Caps the ANR trace appended to the clipboard text; the trace is read from its start.
	 */
	private static final int ANR_CLIPBOARD_BYTES = 100 * 1024;
	/**
	 * Crash, ANR and hang files all compete for these slots, newest first.
	 */
	private static final int CRASH_LOGS = 3;

	private LogShare() {
	}

	private static File shareDir(Context context) {
		return new File(context.getCacheDir(), "share-logs");
	}

	/**
	 * Merges the logs into one generated file and returns it, or {@code null} when
	 * there is nothing to share.
	 */
	static File collect(Context context) throws IOException {
		File logs = CrashLog.dir(context);
		File out = shareDir(context);
		// listFiles returns null when the folder does not exist yet, as on first use. Deleting
		// every earlier file leaves only the current merge where the provider can find it.
		File[] stale = out.listFiles();
		if (stale != null) {
			for (File file : stale) {
				file.delete();
			}
		}
		out.mkdirs();
		ArrayList<File> parts = new ArrayList<>();
		for (String name : new String[]{"game.log", "game.prev.log"}) {
			File file = new File(logs, name);
			if (file.isFile() && file.length() > 0) {
				parts.add(file);
			}
		}
		File[] crashes = logs.listFiles((dir, name) ->
				(name.startsWith("crash") && name.endsWith(".log"))
						|| ((name.startsWith("anr-") || name.startsWith("hang-")) && name.endsWith(".txt")));
		if (crashes != null) {
			// Sorted newest first by modification time, so with five matching files only the three
			// latest are merged.
			Arrays.sort(crashes, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			for (int i = 0; i < crashes.length && i < CRASH_LOGS; i++) {
				parts.add(crashes[i]);
			}
		}
		// Null means neither game log has bytes and no crash, ANR or hang file exists; callers
		// turn this into a toast.
		if (parts.isEmpty()) {
			return null;
		}
		File shared = new File(out, "mareshine-logs.txt");
		try (OutputStream to = new FileOutputStream(shared)) {
			// A one-line header with app version, device and Android release precedes the per-file
			// sections.
			to.write(("Mareshine " + CrashLog.BuildConfigInfo.version(context) + ", " + Build.MANUFACTURER + ' '
					+ Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n").getBytes("UTF-8"));
			byte[] buffer = new byte[64 * 1024];
			for (File part : parts) {
				to.write(("\n===== " + part.getName() + " =====\n\n").getBytes("UTF-8"));
				try (InputStream from = new FileInputStream(part)) {
					int read;
					while ((read = from.read(buffer)) > 0) {
						to.write(buffer, 0, read);
					}
				}
			}
		}
		return shared;
	}

	static void share(Activity activity) {
		File file = null;
		try {
			// An IOException leaves file null, so a failed write shows the same "no log yet" toast
			// as an empty folder.
			file = collect(activity);
		} catch (IOException ignored) {
		}
		if (file == null) {
			Toast.makeText(activity, L.t("There is no log yet. Turn on logs, play until the problem happens, then try again."),
					Toast.LENGTH_LONG).show();
			return;
		}
		// The last path segment is the file name, which Provider.file looks up inside the share
		// folder; encoding keeps the name a single segment.
		Uri uri = Uri.parse("content://" + AUTHORITY + '/' + Uri.encode(file.getName()));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Mareshine " + CrashLog.BuildConfigInfo.version(activity) + " logs");
		// The clip data together with the read flag gives the chosen app permission to open this
		// URI.
		intent.setClipData(ClipData.newRawUri("log", uri));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(Intent.createChooser(intent, L.t("Share log")));
		} catch (Exception e) {
			Toast.makeText(activity, L.t("No app to share with was found."), Toast.LENGTH_LONG).show();
		}
	}

	/** Opens the system "save file" picker with the merged log's name preselected. */
	static void save(Activity activity, int requestCode) {
		File file = null;
		try {
			file = collect(activity);
		} catch (IOException ignored) {
		}
		if (file == null) {
			Toast.makeText(activity, L.t("There is no log yet. Turn on logs, play until the problem happens, then try again."),
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TITLE, file.getName());
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Toast.makeText(activity, L.t("The log could not be saved."), Toast.LENGTH_LONG).show();
		}
	}

	/** Writes the merged log to the URI the picker returned. */
	static void saveTo(Activity activity, Uri target) {
		// Relies on save having written this file before the picker returned. If it is gone,
		// FileInputStream throws and the failure toast shows.
		File shared = new File(shareDir(activity), "mareshine-logs.txt");
		try (InputStream from = new FileInputStream(shared);
				OutputStream to = activity.getContentResolver().openOutputStream(target, "wt")) {
			// openOutputStream can return null; treating that as an error routes it to the failure
			// toast.
			if (to == null) {
				throw new IOException("no output");
			}
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = from.read(buffer)) > 0) {
				to.write(buffer, 0, read);
			}
			Toast.makeText(activity, L.t("Log saved."), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(activity, L.t("The log could not be saved."), Toast.LENGTH_LONG).show();
		}
	}

	static void copy(Activity activity) {
		File logs = CrashLog.dir(activity);
		File log = new File(logs, "game.log");
		if (!log.isFile() || log.length() == 0) {
			Toast.makeText(activity, L.t("There is no log yet. Turn on logs, play until the problem happens, then try again."),
					Toast.LENGTH_LONG).show();
			return;
		}
		String text;
		try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
			long length = file.length();
			// For a 500000-byte log, start is 295200 and 204800 bytes are read. For a 100000-byte
			// log, start is 0 and the whole file is read. The int cast holds because the span is
			// at most CLIPBOARD_BYTES.
			long start = Math.max(0, length - CLIPBOARD_BYTES);
			byte[] buffer = new byte[(int) (length - start)];
			file.seek(start);
			file.readFully(buffer);
			text = new String(buffer, "UTF-8");
			// If the chunk has no newline, indexOf gives -1, so the whole chunk is kept after the
			// notice.
			if (start > 0) {
				// Drop the partial first line cut by the seek.
				text = "[log] (only the last 200 KB)\n" + text.substring(text.indexOf('\n') + 1);
			}
		} catch (IOException e) {
			Toast.makeText(activity, L.t("The log could not be read."), Toast.LENGTH_LONG).show();
			return;
		}
		// Only ANR traces are appended here; hang and crash files are not, and only the newest
		// trace is used.
		File[] traces = logs.listFiles((dir, name) -> name.startsWith("anr-") && name.endsWith(".txt"));
		if (traces != null && traces.length > 0) {
			Arrays.sort(traces, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			try (RandomAccessFile file = new RandomAccessFile(traces[0], "r")) {
				// Shorter traces are read whole; longer ones are cut after their first 100 KB.
				byte[] buffer = new byte[(int) Math.min(file.length(), (long) ANR_CLIPBOARD_BYTES)];
				file.readFully(buffer);
				text += "\n\n===== " + traces[0].getName() + " =====\n\n" + new String(buffer, "UTF-8");
			} catch (IOException ignored) {
			}
		}
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// With no clipboard service nothing is copied and no toast is shown.
		if (clipboard == null) {
			return;
		}
		clipboard.setPrimaryClip(ClipData.newPlainText("Mareshine log", text));
		Toast.makeText(activity, L.t("Log copied."), Toast.LENGTH_SHORT).show();
	}

	/** Serves the generated share file through the {@code content://} URI above. */
	public static final class Provider extends ContentProvider {
		/**
		 * Names holding a slash or starting with a dot are refused, so lookups stay inside the
		 * share folder. A missing file throws here: openFile passes that on, and query turns it
		 * into null.
		 */
		private File file(Uri uri) throws FileNotFoundException {
			String name = uri.getLastPathSegment();
			if (name == null || name.contains("/") || name.startsWith(".")) {
				throw new FileNotFoundException();
			}
			File file = new File(shareDir(getContext()), name);
			if (!file.isFile()) {
				throw new FileNotFoundException();
			}
			return file;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Always opened read-only, whatever mode the caller asks for.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "text/plain";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			File file;
			try {
				file = file(uri);
			} catch (FileNotFoundException e) {
				return null;
			}
			// Display name and size are the columns receivers use to label the shared file.
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			cursor.addRow(new Object[]{file.getName(), file.length()});
			return cursor;
		}

		/**
		 * Insert, delete and update change nothing and report no rows; the provider only serves
		 * reads.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
