package app.integration.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks one archive into one directory and stops at the first entry whose resolved path falls
 * outside that directory.
 */
public final class ZipExtractor {

	private final String zipPath;
	private final String destDir;
	// name of the entry that was rejected for pointing outside the destination directory
	String unsafeEntry = null;

	public ZipExtractor(String zipPath, String destDir) {
		this.zipPath = zipPath;
		this.destDir = destDir;
	}

	/**
	 * Extracts the zip archive into the destination directory.
	 * 
	 * @return true if at least one file entry was extracted
	 */
	public boolean extract() {
		BufferedOutputStream dest = null;
		BufferedInputStream is = null;
		ZipEntry entry;
		ZipFile zipfile = null;
		FileOutputStream fos = null;

		boolean success = false;

		try {
			File zip = new File(zipPath);
			if (!zip.exists()) {
				// A missing archive returns false without creating anything under destDir.
				return success;
			}
			zipfile = new ZipFile(zip);
			Enumeration<? extends ZipEntry> e = zipfile.entries();
			while (e.hasMoreElements()) {
				entry = e.nextElement();

				// Entry names can contain "..", so the target is checked before any directory is
				// made or any byte is written.
				File file = new File(destDir, entry.getName());
				if (!isInsideDestination(file)) {
					unsafeEntry = entry.getName();
					// Files extracted from earlier entries stay on disk even though the call
					// reports false.
					return false;
				}
				File dir = file.getParentFile();
				// Parents are made for every entry, so a file whose directory entry is absent from
				// the archive still has a place to land.
				dir.mkdirs();

				if (entry.isDirectory()) {
					continue;
				}
				int size;
				byte[] buffer = new byte[16384];

				is = new BufferedInputStream(zipfile.getInputStream(entry));

				fos = new FileOutputStream(file);
				dest = new BufferedOutputStream(fos, 16384);
				while ((size = is.read(buffer, 0, buffer.length)) != -1) {
					dest.write(buffer, 0, size);
				}
				dest.flush();
				dest.close();
				is.close();
				// Set only after a whole file entry is written, so an archive holding only
				// directories returns false.
				success = true;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (dest != null) {
					dest.close();
				}
				if (zipfile != null) {
					zipfile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return success;

	}

	/**
	 * The canonical path resolves ".." and symbolic links before comparing, while destDir is
	 * compared as given. With destDir "/x/out", "/x/out/a" passes and "/x/output/a" fails.
	 */
	boolean isInsideDestination(final File file) throws IOException {
		String path = file.getCanonicalPath();
		// the prefix must end at a path separator, so that a sibling directory sharing the prefix does not pass
		return path.startsWith(destDir) && (path.length() == destDir.length()
				|| destDir.endsWith(File.separator) || path.charAt(destDir.length()) == File.separatorChar);
	}

	public String getUnsafeEntry() {
		return unsafeEntry;
	}

}
