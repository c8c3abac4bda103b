/*
 * Brings the contents of a content Uri into a local file. size() asks the provider for the
 * reported length. copy() streams the data into a temporary file, reporting the running byte
 * count, and then moves it over the target.
 */
package io.github.zaltavel.mareshine;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class UriCopy {
	private UriCopy() {}

	/**
	 * Returns the provider's reported size, or -1 when there is no row, no size column or a null
	 * size, or when the query throws.
	 */
	static long size(ContentResolver provider, Uri source) {
		try (Cursor cursor = provider.query(source, new String[] { OpenableColumns.SIZE }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(OpenableColumns.SIZE);
				return column >= 0 && !cursor.isNull(column) ? cursor.getLong(column) : -1;
			}
		}
		catch (Exception ignored) {}
		return -1;
	}

	// Copies into a temporary file first and only replaces the target once the copy is complete.
	static void copy(ContentResolver provider, Uri source, File target, Progress progress) throws IOException {
		// The temporary file sits next to the target, e.g. game.zip.tmp, so the rename stays
		// within one folder; any older temporary file is overwritten.
		File temp = new File(target.getPath() + ".tmp");
		try {
			try (InputStream input = provider.openInputStream(source)) {
				if (input == null) {
					throw new IOException(L.t("Could not open the selected file."));
				}
				try (OutputStream output = new FileOutputStream(temp)) {
					byte[] buffer = new byte[1024 * 1024];
					long copied = 0;
					for (int read; (read = input.read(buffer)) > 0;) {
						output.write(buffer, 0, read);
						copied += read;
						// Called after every chunk with the total so far, on the copying thread.
						progress.copied(copied);
					}
				}
			}
			// Failure to remove the old target or to rename throws, and the catch below then
			// removes the temporary file.
			if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
				throw new IOException(L.t("Could not replace the final file."));
			}
		}
		catch (IOException | RuntimeException e) {
			// The temporary file is removed on any failure, including an exception from the
			// progress callback, and the original exception is rethrown.
			temp.delete();
			throw e;
		}
	}

	/**
	 * bytes is the running total, not the size of the last chunk.
	 */
	interface Progress {
		void copied(long bytes);
	}
}
