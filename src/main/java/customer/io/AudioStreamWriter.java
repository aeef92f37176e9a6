package customer.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a downloaded voice note into a local file before it is played.
 */
public final class AudioStreamWriter {

	private AudioStreamWriter() {
	}

	/** Copies the whole stream into out and closes the input; out is left open for the caller. */
	public static void write(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	public static void writeStream(InputStream in, OutputStream out) throws IOException {
		write(in, out);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		write(in, out);
	}
}
