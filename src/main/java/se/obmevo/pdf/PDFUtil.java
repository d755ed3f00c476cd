/*
 * Opens the PDF at the item's path with PDFBox, reads the five page boxes of its first page and
 * converts them from points to millimetres; the document is closed before the map is returned.
 */
package se.obmevo.pdf;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.HandlingModel;

/**
 * Reads a PDF's page boxes.
 */
public class PDFUtil
{
	/**
	 * A point is 1/72 inch and an inch 25.4 mm, about 0.3528 mm: a 595 x 842 point media box gives
	 * about 209.9 x 297.0 mm.
	 */
	private static final float MM_PER_POINT = 25.4f / 72f;

	/**
	 * The boxes of the first page, keyed by PDFBox.getValue(), each as {width, height} in
	 * millimetres. A PDF without pages gives an empty map.
	 */
	public static Map<String, Object> getPDFInfo(IFileItem item, HandlingModel handler) throws IOException
	{
		Map<String, Object> map = new HashMap<>();
		File file = new File(item.getFilePath());
		try (PDDocument doc = Loader.loadPDF(file))
		{
			if (doc.getNumberOfPages() < 1)
				return map;
			PDPage page = doc.getPage(0);
			put(map, PDFBox.ART_BOX, page.getArtBox());
			put(map, PDFBox.BLEED_BOX, page.getBleedBox());
			put(map, PDFBox.CROP_BOX, page.getCropBox());
			put(map, PDFBox.MEDIA_BOX, page.getMediaBox());
			put(map, PDFBox.TRIM_BOX, page.getTrimBox());
		}
		// Logged only after a PDF with pages was read; a load failure propagates as IOException
		// instead.
		if (handler != null)
			handler.log(Level.FINE, "PDF boxes of " + file.getName() + " read");
		return map;
	}

	private static void put(Map<String, Object> map, PDFBox box, PDRectangle rect)
	{
		if (rect != null)
			map.put(box.getValue(), new float[] { rect.getWidth() * MM_PER_POINT, rect.getHeight() * MM_PER_POINT });
	}
}
