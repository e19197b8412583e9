/*
 * Stand-in for the maker's com.soltato.jcaos library, which cannot be had:
 * only the member that this project calls.
 */
package com.soltato.jcaos.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	/** Reads the whole file; a missing or unreadable file throws. */
	public static byte[] read(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
