/*
 * Reads a whole file into memory as one byte array.
 */
package com.torrilin.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {
	public static byte[] File2byte(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
