/*
 * File helpers for the variablizer. Path splitting accepts both '/' and '\' as separators, and
 * whole files are read and written as strings.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SmvUtils {
	public static String getFullPathNoEndSeparator(String fullPath) {
		int index = lastIndexOfSlash(fullPath);
		// With no separator, the current directory "." is returned.
		return index == -1 ? "." : fullPath.substring(0,index);
	}

	public static String getBaseName(String fileName) {
		return fileName.substring(lastIndexOfSlash(fileName)+1);
	}

	public static void writeStringToFile(File file, String text) throws IOException {
		BufferedWriter out = null;
		try {
			// FileWriter without an append flag replaces any existing content.
			out = new BufferedWriter(new FileWriter(file.getAbsolutePath()));
			out.write(text);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public static String getFileAsString(String filePath) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(filePath));
		try {
		    StringBuilder sb = new StringBuilder();
		    String line = br.readLine();

		    // Line endings come back as "\n", and the last line also gets one even if the file
		    // lacked it.
		    while (line != null) {
		        sb.append(line);
		        sb.append("\n");
		        line = br.readLine();
		    }
		    return sb.toString();
		} finally {
		    br.close();
		}
	}

	private static int lastIndexOfSlash(String fileName) {
		return max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"));
	}

	private static int max(int a, int b) {
		return a > b?a:b;
	}
}
