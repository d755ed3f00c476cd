/*
 * Holds an external program's fixed identity and its changeable path, version and status, and
 * finds the version and status by running the program. Changes to version or status go to both
 * bean property listeners and tool listeners, but only when the value really changes. setSetupXML
 * reads an element of the shape that getSetupXML writes, tells listeners the setup changed, then
 * either takes the stored version and status or runs updateInternally to find them. Subclasses add
 * their own values through writeSetup and readSetup.
 */
package se.obmevo.external;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds a tool's identity, its user path, version and status. updateInternally runs the program
 * to learn its version; "[]" marks a program that could not be run.
 */
public abstract class AbstractExternalTool implements IExternalTool
{
	public static final String VERSION_NOT_FOUND = "[]";
	/**
	 * Matches dotted numbers with at least two parts and an optional dash suffix: "tool 2.41.0-3
	 * (build)" yields 2.41.0-3, while a bare "7" does not match.
	 */
	private static final Pattern PATTERN_VERSION = Pattern.compile("\\d+(\\.\\d+)+(-\\d+)?");

	private final String mstrID;
	private final String mstrName;
	private final String mstrExecutableName;
	private final String[] mrgstrVersionArgs;
	/**
	 * Empty means none is given, so getExecutablePath falls back to the bare executable name,
	 * which is then looked up on the system's search path.
	 */
	private String mstrUserExecutablePath = "";
	private String mstrVersion = "";
	private String mstrStatus = "";
	private final PropertyChangeSupport msupport = new PropertyChangeSupport(this);
	private final List<ExternalToolListener> mlstListener = new ArrayList<>();

	protected AbstractExternalTool(String strID, String strName, String strExecutableName, String... rgstrVersionArgs)
	{
		mstrID = strID;
		mstrName = strName;
		mstrExecutableName = strExecutableName;
		mrgstrVersionArgs = rgstrVersionArgs;
	}

	public String getExternalToolID() { return mstrID; }
	public String getExternalToolName() { return mstrName; }
	public String getExecutableName() { return mstrExecutableName; }
	public String getUserExecutablePath() { return mstrUserExecutablePath; }
	public String getVersion() { return mstrVersion; }
	public String getStatus() { return mstrStatus; }

	public String getExecutablePath()
	{
		// With an empty user path and the name tool, the command is tool; a user path of
		// /opt/bin/tool runs that file instead.
		return mstrUserExecutablePath == null || mstrUserExecutablePath.isEmpty() ? mstrExecutableName : mstrUserExecutablePath;
	}

	public void setUserExecutablePath(String strPath)
	{
		// Null becomes empty and the text is trimmed; no event fires for this change, unlike
		// version and status.
		mstrUserExecutablePath = strPath == null ? "" : strPath.trim();
	}

	protected void setVersion(String strVersion)
	{
		String strOld = mstrVersion;
		// Null is stored as empty, so setting null over an empty version fires nothing.
		mstrVersion = strVersion == null ? "" : strVersion;
		if (!mstrVersion.equals(strOld))
		{
			// Property listeners are told first, then tool listeners.
			msupport.firePropertyChange("version", strOld, mstrVersion);
			for (ExternalToolListener l : listeners())
				l.externalToolVersionChanged(this);
		}
	}

	protected void setStatus(String strStatus)
	{
		String strOld = mstrStatus;
		mstrStatus = strStatus == null ? "" : strStatus;
		if (!mstrStatus.equals(strOld))
		{
			msupport.firePropertyChange("status", strOld, mstrStatus);
			for (ExternalToolListener l : listeners())
				l.externalToolStatusChanged(this);
		}
	}

	/**
	 * Runs the program with its version arguments and keeps the first version number it prints.
	 */
	public void updateInternally()
	{
		List<String> lstCmd = new ArrayList<>();
		lstCmd.add(getExecutablePath());
		for (String str : mrgstrVersionArgs)
			lstCmd.add(str);
		try
		{
			// Error output is merged into normal output, so version text printed on either stream
			// is searched.
			Process proc = new ProcessBuilder(lstCmd).redirectErrorStream(true).start();
			ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
			// The output is drained on its own thread so the program cannot block on a full pipe
			// while this thread waits for it to end.
			Thread thrRead = new Thread(() -> {
				try (InputStream in = proc.getInputStream())
				{
					in.transferTo(bufOut);
				}
				catch (IOException e)
				{
					// keeps what was read so far
				}
			});
			// A daemon thread, so a reader still blocked does not keep the JVM from exiting.
			thrRead.setDaemon(true);
			thrRead.start();
			// A program still running after 30 seconds is killed and waited for, and its output up
			// to then is still searched.
			if (!proc.waitFor(30, TimeUnit.SECONDS))
				proc.destroyForcibly().waitFor();
			// Waits until the reader has finished writing into the buffer before the buffer is
			// read.
			thrRead.join();
			String strOut = new String(bufOut.toByteArray(), StandardCharsets.UTF_8);
			Matcher m = PATTERN_VERSION.matcher(strOut);
			boolean fFound = m.find();
			// Only the first match counts; output with no match sets "[]" and a status saying so.
			setVersion(fFound ? m.group() : VERSION_NOT_FOUND);
			setStatus(fFound ? "available" : "no version in output");
		}
		catch (IOException e)
		{
			// A start failure, such as a program that cannot be found, sets "[]" and a status with
			// the exception's message.
			setVersion(VERSION_NOT_FOUND);
			setStatus("not found: " + e.getMessage());
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored, and version and status stay as they were.
			Thread.currentThread().interrupt();
		}
	}

	/** Adds the tool's own setup values to its setup element. */
	protected void writeSetup(Element elSetup)
	{
	}

	/** Reads the tool's own setup values from its setup element. */
	protected void readSetup(Element elSetup)
	{
	}

	public Element getSetupXML()
	{
		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
		// Path, version and status are written first, and the subclass's values are appended after
		// them.
		Element el = doc.createElement("integrationTool");
		el.setAttribute("tool-id", getExternalToolID());
		el.setAttribute("name", getExternalToolName());
		// A new document for each call with the element as its root, so a caller placing it in
		// another document must import it.
		doc.appendChild(el);
		addValue(el, "userExecutablePath", getUserExecutablePath());
		addValue(el, "version", getVersion());
		addValue(el, "status", getStatus());
		writeSetup(el);
		return el;
	}

	public void setSetupXML(Element elSetup, boolean fReadVersion, boolean fReadStatus)
	{
		if (elSetup == null)
			return;
		// A missing value clears the user path.
		setUserExecutablePath(getValue(elSetup, "userExecutablePath", ""));
		readSetup(elSetup);
		// Sent before version and status are set, so listeners see the new path while the version
		// may still be the old one.
		for (ExternalToolListener l : listeners())
			l.externalToolSetupChanged(this);
		if (fReadVersion)
			setVersion(getValue(elSetup, "version", ""));
		if (fReadStatus)
			setStatus(getValue(elSetup, "status", ""));
		// With no stored version the program runs here, which can block this thread for up to 30
		// seconds; its result replaces any status just read.
		if (!fReadVersion)
			updateInternally();
	}

	protected static void addValue(Element el, String strName, String strValue)
	{
		Element elValue = el.getOwnerDocument().createElement(strName);
		elValue.setTextContent(strValue == null ? "" : strValue);
		el.appendChild(elValue);
	}

	protected static String getValue(Element el, String strName, String strDefault)
	{
		// Searches all descendants, not only direct children, and takes the first in document
		// order; no match gives the default.
		NodeList lst = el.getElementsByTagName(strName);
		return lst.getLength() < 1 ? strDefault : lst.item(0).getTextContent();
	}

	private List<ExternalToolListener> listeners()
	{
		synchronized (mlstListener)
		{
			// The copy is made under the lock, so listeners are called without holding it.
			return new ArrayList<>(mlstListener);
		}
	}

	public void addPropertyChangeListener(String strProperty, PropertyChangeListener listener)
	{
		msupport.addPropertyChangeListener(strProperty, listener);
	}

	public void removePropertyChangeListener(String strProperty, PropertyChangeListener listener)
	{
		msupport.removePropertyChangeListener(strProperty, listener);
	}

	public void addExternalToolListener(ExternalToolListener listener)
	{
		synchronized (mlstListener)
		{
			// A listener already present is not added again.
			if (!mlstListener.contains(listener))
				mlstListener.add(listener);
		}
	}

	public void removeExternalToolListener(ExternalToolListener listener)
	{
		synchronized (mlstListener)
		{
			mlstListener.remove(listener);
		}
	}

	@Override
	public String toString()
	{
		return getExternalToolName();
	}
}
