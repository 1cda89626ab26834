/*
 * Deletes the known game asset directories and root files under a gamedata folder while keeping
 * per-user configuration and logs, and returns how many files were removed. remove selects
 * top-level entries by lower-cased name and type, then removeInside walks each one recursively,
 * skipping symbolic links and refusing any path whose real location lies outside the root.
 */
package com.zalvator.launcher.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class HypeGamedataPurge
{
	private static final Set<String> DIRS = new HashSet<>(Arrays.asList("anim", "audio", "data", "fonts", "models", "samp", "soundize", "texdb", "text", "textures"));

	private static final Set<String> ROOT_FILES = new HashSet<>(Arrays.asList("gtasasf10.b", "remove_buildings.txt", "stream.ini", "tree_dd.txt", "cinfo.bin", "minfo.bin"));

	/**
	 * Names kept wherever they appear inside a purged directory, such as the settings.ini under
	 * SAMP.
	 */
	private static final Set<String> LOCAL = new HashSet<>(Arrays.asList("settings.ini", "samp.cfg", "svlog.txt", "chatlog.txt", "gta_sa.set"));

	private HypeGamedataPurge()
	{
	}

	public static int remove(File root) throws IOException
	{
		if (root == null || !root.isDirectory() || Files.isSymbolicLink(root.toPath()))
			throw new IOException("Invalid gamedata root");

		Path rootPath = root.toPath();
		// The trailing separator stops a sibling such as gamedata2 from passing the prefix test
		// for gamedata.
		String boundary = rootPath.toRealPath().toString() + File.separator;
		File[] children = root.listFiles();

		if (children == null)
			throw new IOException("Cannot read gamedata root");

		int removed = 0;

		for (File child : children)
		{
			String name = child.getName().toLowerCase(Locale.ROOT);

			if (DIRS.contains(name) && child.isDirectory())
				removed += removeInside(child, boundary);
			else if (ROOT_FILES.contains(name) && child.isFile())
				removed += removeInside(child, boundary);
		}

		return removed;
	}

	private static int removeInside(File file, String boundary) throws IOException
	{
		if (Files.isSymbolicLink(file.toPath()))
			return 0;

		if (!file.toPath().toRealPath().toString().startsWith(boundary))
			throw new IOException("Path outside gamedata");

		if (LOCAL.contains(file.getName().toLowerCase(Locale.ROOT)))
			return 0;

		int removed = 0;

		if (file.isDirectory())
		{
			File[] children = file.listFiles();

			if (children == null)
				throw new IOException("Unreadable gamedata directory");

			for (File child : children)
				removed += removeInside(child, boundary);

			File[] remaining = file.listFiles();

			// A directory is deleted only once it is empty, so one holding a kept file survives;
			// directories are not counted in the result.
			if (remaining != null && remaining.length == 0 && !file.delete())
				throw new IOException("Cannot remove gamedata directory");
		}
		else if (file.delete())
		{
			removed++;
		}
		else
		{
			throw new IOException("Cannot remove gamedata asset");
		}

		return removed;
	}
}
