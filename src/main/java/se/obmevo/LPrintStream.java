package se.obmevo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import se.obmevo.core.LUtil;

/**
 * A print stream whose lines go to the log (level FINEST), e.g. a library's debug output.
 */
public class LPrintStream extends PrintStream {
	public LPrintStream() {
		super(new LineLogStream(), true, StandardCharsets.UTF_8);
	}

	private static class LineLogStream extends ByteArrayOutputStream {
		@Override
		public synchronized void write(int b) {
			if (b == '\n') {
				LUtil.log(Level.FINEST, toString(StandardCharsets.UTF_8).replace("\r", ""));
				reset();
			} else {
				super.write(b);
			}
		}

		@Override
		public synchronized void write(byte[] rgb, int iOffset, int iLength) {
			for (int i = iOffset; i < iOffset + iLength; i++) write(rgb[i]);
		}
	}
}
