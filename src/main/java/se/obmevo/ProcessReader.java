package se.obmevo;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads a process's output stream until it ends, so the process never blocks on a full pipe.
 */
public class ProcessReader extends Thread {
	private final BufferedReader mreader;
	private final StringBuffer mstr = new StringBuffer();

	public ProcessReader(String strName, BufferedReader reader) {
		super("Process reader " + strName);
		setDaemon(true);
		mreader = reader;
	}

	/**
	 * The lines read so far, each ended by a line break.
	 */
	public String getString() {
		return mstr.toString();
	}

	@Override
	public void run() {
		try {
			String strLine;
			while ((strLine = mreader.readLine()) != null) mstr.append(strLine).append('\n');
		} catch (IOException e) {
			mstr.append(e.getMessage());
		}
	}
}
