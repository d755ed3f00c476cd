package se.obmevo.corbit.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.blinkenlights.jid3.ID3Exception;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.core.LUtil;
import se.obmevo.xmp.IXMPManager;

/**
 * Shared helpers of the workflows: stored handling queues, the XMP and system bucket managers,
 * and reading of image data, IPTC, XMP and MP3 tags of files.
 */
public class FTUtil
{
	private static IXMPManager mmgrXMP;
	private static ISystemBucketManager mmgrSystemBucket;
	
	/** An XMP packet without properties, for files that have none. */
	private static final String XMP_EMPTY = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"/></x:xmpmeta>";
	
	
	/**
	 * Reads the text of an HTTP response on its own thread.
	 */
	public static class CargoStringResponseReader extends Thread
	{
		private final HttpResponse mresponse;
		private String mstrResponse;
		
		
		public CargoStringResponseReader(HttpResponse response)
		{
			super(LUtil.getThreadName("Response reader"));
			mresponse = response;
		}
		
		
		/**
		 * The response text, "" when there is none, null before the reader has run or when it
		 * failed.
		 */
		public String getResponse()
		{
			return mstrResponse;
		}
		
		
		@Override
		public void run()
		{
			try
			{
				HttpEntity entity = mresponse.getEntity();
				mstrResponse = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			}
			catch (IOException e) {LUtil.log(Level.WARNING, "Could not read response", e);}
		}
	}
	
	
	/**
	 * The queues as an "itemQueueList" element, read back by parseItemQueueList.
	 */
	public static Element getItemQueueList(List<ItemQueue> lstQueue) throws IOException
	{
		Document doc = LUtil.getEmptyDocument("itemQueueList");
		for (ItemQueue queue : lstQueue) doc.getDocumentElement().appendChild(queue.toXML(doc));
		return doc.getDocumentElement();
	}
	
	
	/**
	 * The system buckets, null before the program has set them.
	 */
	public static ISystemBucketManager getSystemBucketManager()
	{
		return mmgrSystemBucket;
	}
	
	
	public static IXMPManager getXMPManager()
	{
		return mmgrXMP;
	}
	
	
	/**
	 * Image data of a file: "width.px", "height.px" (text), "resolution.x", "resolution.y"
	 * (Double, dpi) and "colorspace" (space-separated names of the colour model, e.g. "RGB sRGB",
	 * "CMYK", "Gray"). Null when the file is no readable image.
	 */
	public static Map<String, Object> loadImageData(IFileItem file, LogListener logger)
	{
		Map<String, Object> map = new HashMap<>();
		
		if (file == null || file.getLocalFile() == null) return null;
		try
		{
			ImageInfo info = Imaging.getImageInfo(file.getLocalFile());
			map.put("width.px", "" + info.getWidth());
			map.put("height.px", "" + info.getHeight());
			map.put("resolution.x", (double) info.getPhysicalWidthDpi());
			map.put("resolution.y", (double) info.getPhysicalHeightDpi());
			map.put("colorspace", getColorspaceNames(info.getColorType()));
			if (logger != null) logger.log(Level.FINE, "Image data of " + file.getFileName() + ": " + map);
		}
		catch (IOException e)
		{
			if (logger != null) logger.log(Level.WARNING, "Could not read image data of " + file.getFileName(), e);
			return null;
		}
		return map;
	}
	
	
	private static String getColorspaceNames(ImageInfo.ColorType type)
	{
		switch (type)
		{
		case BW:
		case GRAYSCALE: return "Gray";
		case RGB: return "RGB sRGB";
		case YCbCr: return "YCbCr RGB sRGB";
		case CMYK:
		case YCCK: return "CMYK";
		case YCC: return "YCC";
		default: return type.toString();
		}
	}
	
	
	/**
	 * The IPTC application record of a JPEG or TIFF file: text by dataset number (repeated
	 * datasets, e.g. keywords, joined with ", "). Null when the file has no IPTC.
	 */
	public static Map<Integer, String> loadIPTC(IFileItem file) throws IOException
	{
		if (file == null || file.getLocalFile() == null) return null;
		
		ImageMetadata meta = Imaging.getMetadata(file.getLocalFile());
		Map<Integer, String> map = new HashMap<>();
		if (meta instanceof JpegImageMetadata && ((JpegImageMetadata) meta).getPhotoshop() != null)
		{
			for (IptcRecord rec : ((JpegImageMetadata) meta).getPhotoshop().photoshopApp13Data.getRecords())
			{
				map.merge(rec.iptcType.getType(), rec.getValue(), (strOld, strNew) -> strOld + ", " + strNew);
			}
			return map;
		}
		if (meta instanceof TiffImageMetadata)
		{
			for (TiffField field : ((TiffImageMetadata) meta).getAllFields())
			{
				if (field.getTag() == TAG_IPTC_NAA) return parseIIM(field.getByteArrayValue(), map);
			}
		}
		return null;
	}
	
	
	/** TIFF tag of the IPTC data. */
	private static final int TAG_IPTC_NAA = 33723;
	
	
	/**
	 * Reads the application record (2) of IPTC-IIM data: tag marker 0x1C, record, dataset, 2-byte
	 * length, data. The text is UTF-8 when the envelope record says so (1:90), else ISO-8859-1.
	 */
	private static Map<Integer, String> parseIIM(byte[] rgb, Map<Integer, String> map)
	{
		Charset charset = StandardCharsets.ISO_8859_1;
		int i = 0;
		
		while (i + 5 <= rgb.length && rgb[i] == 0x1C)
		{
			int iRecord = rgb[i + 1] & 0xFF;
			int iDataset = rgb[i + 2] & 0xFF;
			int iLength = ((rgb[i + 3] & 0x7F) << 8) | (rgb[i + 4] & 0xFF);
			int iEnd = Math.min(rgb.length, i + 5 + iLength);
			String strValue = new String(rgb, i + 5, iEnd - i - 5, charset);
			if (iRecord == 1 && iDataset == 90 && strValue.contains("\u001B%G")) charset = StandardCharsets.UTF_8;
			if (iRecord == 2 && iDataset != 0) map.merge(iDataset, strValue, (strOld, strNew) -> strOld + ", " + strNew);
			i = iEnd;
		}
		return map;
	}
	
	
	/**
	 * The tags of an MP3 file by key: album, artist, comment, genre, title, track, trackcount,
	 * year (ID3v2, else ID3v1); tags without a value are left out.
	 */
	public static Map<String, String> loadMP3(IFileItem file) throws IOException, ID3Exception
	{
		Map<String, String> map = new HashMap<>();
		String strTrack = null;
		
		if (file == null || file.getLocalFile() == null) return null;
		try
		{
			Mp3File mp3 = new Mp3File(file.getLocalFile());
			if (mp3.hasId3v2Tag())
			{
				ID3v2 tag = mp3.getId3v2Tag();
				putTag(map, "album", tag.getAlbum());
				putTag(map, "artist", tag.getArtist());
				putTag(map, "comment", tag.getComment());
				putTag(map, "genre", tag.getGenreDescription());
				putTag(map, "title", tag.getTitle());
				putTag(map, "year", tag.getYear());
				strTrack = tag.getTrack();
			}
			else if (mp3.hasId3v1Tag())
			{
				ID3v1 tag = mp3.getId3v1Tag();
				putTag(map, "album", tag.getAlbum());
				putTag(map, "artist", tag.getArtist());
				putTag(map, "comment", tag.getComment());
				putTag(map, "genre", tag.getGenreDescription());
				putTag(map, "title", tag.getTitle());
				putTag(map, "year", tag.getYear());
				strTrack = tag.getTrack();
			}
		}
		catch (InvalidDataException | UnsupportedTagException e)
		{
			throw new ID3Exception("Could not read MP3 tags of " + file.getFileName(), e);
		}
		
		// The track is "number" or "number/count"
		if (strTrack != null && !strTrack.isBlank())
		{
			String[] rgstr = strTrack.split("/");
			putTag(map, "track", rgstr[0].trim());
			if (rgstr.length > 1) putTag(map, "trackcount", rgstr[1].trim());
		}
		return map;
	}
	
	
	private static void putTag(Map<String, String> map, String strKey, String strValue)
	{
		if (strValue != null && !strValue.isBlank()) map.put(strKey, strValue.trim());
	}
	
	
	/**
	 * The XMP packet of a file as XML, an empty packet when the file has none, null when it cannot
	 * be read.
	 */
	public static String loadXMP(IFileItem file, LogListener logger)
	{
		if (file == null || file.getLocalFile() == null) return null;
		try
		{
			String strXMP = Imaging.getXmpXml(file.getLocalFile());
			return strXMP == null || strXMP.isBlank() ? XMP_EMPTY : strXMP;
		}
		catch (IOException e)
		{
			if (logger != null) logger.log(Level.WARNING, "Could not read XMP of " + file.getFileName(), e);
			return null;
		}
	}
	
	
	/**
	 * Reads queues written by getItemQueueList.
	 */
	public static List<ItemQueue> parseItemQueueList(String strXML) throws XPathExpressionException, IOException
	{
		List<ItemQueue> lst = new ArrayList<>();
		Element elRoot;
		
		try {elRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(strXML))).getDocumentElement();}
		catch (Exception e) {throw new IOException("Could not read handling queues", e);}
		
		for (Node node = elRoot.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && "itemQueue".equals(node.getNodeName())) lst.add(ItemQueue.fromXML((Element) node));
		}
		return lst;
	}
	
	
	public static void setSystemBucketManager(ISystemBucketManager manager)
	{
		mmgrSystemBucket = manager;
	}
	
	
	public static void setXMPManager(IXMPManager manager)
	{
		mmgrXMP = manager;
	}
}
