/*
 * Static helpers: one turns a throwable's stack trace into UTF-8 bytes, the other reports whether
 * a file-system path exists.
 */
package br.com.alvoto.relatorios.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class Util {

	public static byte[] getStackTraceAsBytes(Throwable throwable) {
		// A null throwable yields an empty array instead of an exception.
		if (throwable == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			throwable.printStackTrace(new PrintStream(baos, true, "UTF-8"));
			return baos.toByteArray();
		} catch (UnsupportedEncodingException e) {
			// Fallback simples
			return throwable.toString()
					.getBytes(StandardCharsets.UTF_8);
		}
	}

	public static boolean arquivoExiste(String path) {
		File file = new File(path);
		return file.exists();
	}
}
