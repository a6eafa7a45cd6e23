/*
 * Packs a directory tree's files into a zip archive and extracts archives back to disk, from
 * either a file or a stream. The zipDirectory overloads all funnel into the OutputStream variant.
 * Both unzip variants hand each entry to unzipEntry, which takes either a ZipFile or a
 * ZipInputStream positioned at that entry. Extraction rejects any entry that resolves outside the
 * destination, and each method closes what it opens, including a caller's stream.
 */
package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ZipFileUtils
{

	/**
	 * The target file is created or overwritten, and its stream is closed when zipping finishes or
	 * fails.
	 */
	public static void zipDirectory(final File directoryToZip, final File zipFile) throws IOException
	{
		zipDirectory(directoryToZip, new FileOutputStream(zipFile), false);
	}

	public static void zipDirectory(final File directoryToZip,
	                                final File zipFile,
	                                final boolean includeTheDirectoryItself) throws IOException
	{
		zipDirectory(directoryToZip, new FileOutputStream(zipFile), includeTheDirectoryItself);
	}

	public static void zipDirectory(final File directoryToZip, final OutputStream outputStream) throws IOException
	{
		zipDirectory(directoryToZip, outputStream, false);
	}

	public static void zipDirectory(final File directoryToZip,
	                                final OutputStream outputStream,
	                                final boolean includeTheDirectoryItself) throws IOException
	{
		// With /data/site and includeTheDirectoryItself true, baseDir is /data, so
		// /data/site/a/b.txt becomes entry "site/a/b.txt"; with false it becomes "a/b.txt".
		final File baseDir = includeTheDirectoryItself ? directoryToZip.getAbsoluteFile().getParentFile() : directoryToZip;
		final ZipOutputStream zos = new ZipOutputStream(outputStream);
		try
		{
			// Null extensions with recursion lists every regular file but no directories, so empty
			// directories get no entry.
			final Collection<File> files = FileUtils.listFiles(directoryToZip, null, true);
			for (File file : files)
			{
				// URI relativization yields '/'-separated names on every platform, as zip entries
				// expect.
				final String relativeName = baseDir.toURI().relativize(file.toURI()).getPath();
				final ZipEntry entry = new ZipEntry(relativeName);
				entry.setTime(file.lastModified());
				zos.putNextEntry(entry);
				final InputStream input = new FileInputStream(file);
				try
				{
					IOUtils.copy(input, zos);
				}
				finally
				{
					input.close();
				}
			}
		}
		finally
		{
			// finish writes the central directory; close then also closes the caller's
			// outputStream.
			zos.finish();
			zos.close();
		}
	}

	public static void unzip(final File zipFile, final File destDir) throws IOException
	{
		final ZipFile zip = new ZipFile(zipFile);
		try
		{
			for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
			{
				unzipEntry(zip, entries.nextElement(), destDir);
			}
		}
		finally
		{
			zip.close();
		}
	}


	/**
	 * Closing the ZipInputStream also closes the caller's zipStream.
	 */
	public static void unzip(final InputStream zipStream, final File destDir) throws IOException
	{
		final ZipInputStream zip = new ZipInputStream(zipStream);
		try
		{
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				unzipEntry(zip, entry, destDir);
			}
		}
		finally
		{
			zip.close();
		}
	}

	/**
	 * input must be a ZipFile or a ZipInputStream currently positioned at entry; the casts below
	 * rely on this.
	 */
	private static void unzipEntry(final Object input, final ZipEntry entry, final File destinationDir) throws IOException
	{
		final File file = new File(destinationDir, entry.getName());
		// refuse entries that would be extracted outside the destination directory
		final String destPath = destinationDir.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		// The appended separator stops a sibling such as /out2 from passing as inside /out, while
		// an entry "../x" canonicalises to /x and is rejected.
		if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator))
		{
			throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
		}
		if (entry.isDirectory())
		{
			FileUtils.forceMkdir(file);
		}
		else
		{
			if (input instanceof ZipFile)
			{
				FileUtils.copyInputStreamToFile(((ZipFile)input).getInputStream(entry), file);
			}
			else
			{
				FileUtils.forceMkdir(file.getParentFile());
				final FileOutputStream fos = new FileOutputStream(file);
				try
				{
					// ZipInputStream signals end of data at the end of the current entry, so the
					// copy stops at the entry boundary.
					IOUtils.copy((InputStream)input, fos);
				}
				finally
				{
					fos.close();
				}
			}
		}
		// Entries with no stored time report -1, so only a positive time is applied.
		if (entry.getTime() > 0L)
		{
			file.setLastModified(entry.getTime());
		}
	}

	/**
	 * Names come in archive order and include directory entries.
	 */
	public static List<String> getEntryNames(final File zipFile) throws IOException
	{
		final ZipFile zip = new ZipFile(zipFile);

		final List<String> entryNames = new ArrayList<String>();
		try
		{
			for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
			{
				entryNames.add(entries.nextElement().getName());
			}
		}
		finally
		{
			zip.close();
		}
		return entryNames;
	}
}
