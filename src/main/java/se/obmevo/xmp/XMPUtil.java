/*
 * Holds a fixed table of built-in XMP properties with maps describing their namespaces, and writes
 * an XMP DOM document into a file by running ExifTool. The three namespace maps are filled once,
 * in the static block when the class loads, all keyed by namespace URI. saveXMP writes the
 * document and the config text to temporary files, runs ExifTool with them against the target
 * file, and removes both temporary files however the run ends.
 */
package se.obmevo.xmp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import se.obmevo.IFileItem;
import se.obmevo.external.ExifTool;

/**
 * The built-in XMP properties, and the writing of an XMP document into a file through ExifTool.
 */
public class XMPUtil
{
	private static final String NS_DC = "http://purl.org/dc/elements/1.1/";
	private static final String NS_XMP = "http://ns.adobe.com/xap/1.0/";
	private static final String NS_RIGHTS = "http://ns.adobe.com/xap/1.0/rights/";
	private static final String NS_PHOTOSHOP = "http://ns.adobe.com/photoshop/1.0/";
	private static final String NS_PDF = "http://ns.adobe.com/pdf/1.3/";
	private static final String NS_IPTC = "http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/";

	/** Namespace URI, property name, qualified name, human name, value type. */
	public static final String[][] XMP_VALUES =
		{
			{ NS_DC, "title", "dc:title", "Title", "language" },
			{ NS_DC, "creator", "dc:creator", "Creator", "seqString" },
			{ NS_DC, "description", "dc:description", "Description", "language" },
			{ NS_DC, "subject", "dc:subject", "Keywords", "bag" },
			{ NS_DC, "rights", "dc:rights", "Rights", "language" },
			{ NS_DC, "format", "dc:format", "Format", "string" },
			{ NS_XMP, "CreateDate", "xmp:CreateDate", "Create date", "date" },
			{ NS_XMP, "ModifyDate", "xmp:ModifyDate", "Modify date", "date" },
			{ NS_XMP, "CreatorTool", "xmp:CreatorTool", "Creator tool", "string" },
			{ NS_XMP, "Rating", "xmp:Rating", "Rating", "real" },
			{ NS_XMP, "Label", "xmp:Label", "Label", "string" },
			{ NS_RIGHTS, "Marked", "xmpRights:Marked", "Copyrighted", "boolean" },
			{ NS_RIGHTS, "UsageTerms", "xmpRights:UsageTerms", "Usage terms", "language" },
			{ NS_PHOTOSHOP, "Headline", "photoshop:Headline", "Headline", "string" },
			{ NS_PHOTOSHOP, "City", "photoshop:City", "City", "string" },
			{ NS_PHOTOSHOP, "Country", "photoshop:Country", "Country", "string" },
			{ NS_PHOTOSHOP, "Credit", "photoshop:Credit", "Credit", "string" },
			{ NS_PHOTOSHOP, "Source", "photoshop:Source", "Source", "string" },
			{ NS_PHOTOSHOP, "Urgency", "photoshop:Urgency", "Urgency", "int" },
			{ NS_PDF, "Keywords", "pdf:Keywords", "PDF keywords", "string" },
			{ NS_PDF, "Producer", "pdf:Producer", "PDF producer", "string" },
			{ NS_IPTC, "Location", "Iptc4xmpCore:Location", "Location", "string" },
		};
	/**
	 * Namespace URI to a readable schema name, e.g. NS_DC to "Dublin Core".
	 */
	public static final Map<String, String> XMP_NS_URI_HUMAN = new HashMap<>();
	public static final Map<String, String> XMP_NS_URI_PREFIX = new HashMap<>();
	/**
	 * Namespace URI to a schema class name, held only as a string.
	 */
	public static final Map<String, String> XMP_NS_URI_SCHEMA_CLASS = new HashMap<>();

	static
	{
		addNamespace(NS_DC, "dc", "Dublin Core", "DublinCoreSchema");
		addNamespace(NS_XMP, "xmp", "XMP Basic", "XMPBasicSchema");
		addNamespace(NS_RIGHTS, "xmpRights", "XMP Rights Management", "XMPRightsManagementSchema");
		addNamespace(NS_PHOTOSHOP, "photoshop", "Photoshop", "PhotoshopSchema");
		addNamespace(NS_PDF, "pdf", "Adobe PDF", "AdobePDFSchema");
		addNamespace(NS_IPTC, "Iptc4xmpCore", "IPTC Core", "IPTC4XMPCoreSchema");
	}

	/**
	 * Puts one namespace into all three maps, so they get the same keys.
	 */
	private static void addNamespace(String strURI, String strPrefix, String strHuman, String strSchemaClass)
	{
		XMP_NS_URI_PREFIX.put(strURI, strPrefix);
		XMP_NS_URI_HUMAN.put(strURI, strHuman);
		XMP_NS_URI_SCHEMA_CLASS.put(strURI, strSchemaClass);
	}

	/**
	 * Writes the XMP document as the file's XMP block. The ExifTool config text makes custom
	 * properties known to ExifTool.
	 */
	public static void saveXMP(Document docXMP, IFileItem file, ExifTool exiftool, String strConfigText, Logger logger) throws IOException, TransformerException, InterruptedException
	{
		File fileXMP = File.createTempFile("xmp", ".xmp");
		File fileConfig = File.createTempFile("exiftool", ".config");
		// The finally block deletes both temporary files whether ExifTool succeeds, fails or times
		// out.
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// The XML declaration is left out of the .xmp file.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(docXMP), new StreamResult(fileXMP));
			// A null config text becomes an empty config file, so -config still has a file to
			// read.
			Files.writeString(fileConfig.toPath(), strConfigText == null ? "" : strConfigText, StandardCharsets.UTF_8);

			List<String> lstCmd = new ArrayList<>();
			lstCmd.add(exiftool.getExecutablePath());
			// ExifTool takes -config only as its first argument, ahead of every other option.
			lstCmd.add("-config");
			lstCmd.add(fileConfig.getPath());
			// Replaces the target in place, with no _original backup copy left beside it.
			lstCmd.add("-overwrite_original");
			// "-xmp<=" sets the whole XMP block from the file's content.
			lstCmd.add("-xmp<=" + fileXMP.getPath());
			lstCmd.add(file.getFilePath());
			// Standard error is merged into standard output, so one stream carries all of
			// ExifTool's messages.
			Process proc = new ProcessBuilder(lstCmd).redirectErrorStream(true).start();
			String strOut;
			try (InputStream in = proc.getInputStream())
			{
				// The output is read to its end before waiting, so the process is not held up by a
				// full pipe.
				strOut = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Waits at most five minutes; a process still running then is killed.
			if (!proc.waitFor(5, TimeUnit.MINUTES))
				proc.destroyForcibly();
			if (logger != null)
				logger.log(Level.FINE, "ExifTool: " + strOut);
			// A non-zero exit code becomes an IOException carrying ExifTool's output.
			if (proc.exitValue() != 0)
				throw new IOException("ExifTool could not write XMP: " + strOut);
		}
		finally
		{
			fileXMP.delete();
			fileConfig.delete();
		}
	}
}
