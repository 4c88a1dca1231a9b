/*
 * Writes bytes to a file in the given directory, creating the file or replacing its contents.
 */
package cn.garretor.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {
	public static void byte2File(byte[] data, String dir, String fileName) throws IOException {
		Files.write(Paths.get(dir, fileName), data);
	}
}
