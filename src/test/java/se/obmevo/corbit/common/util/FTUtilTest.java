/*
 * Tests FTUtil's metadata readers on files the test writes into a temporary folder. loadImageData
 * is run on a PNG and on a missing file. loadIPTC is run on a JPEG without IPTC, on one with IPTC
 * written by Commons Imaging, and on a TIFF with IPTC inserted by TiffUtils. loadMP3 is run on a
 * small MP3 with and without an ID3v2.4 tag.
 */
package se.obmevo.corbit.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.imagero.reader.IOParameterBlock;
import com.imagero.reader.ImageProcOptions;
import com.imagero.reader.iptc.IPTC;
import com.imagero.reader.iptc.IPTCEntryCollection;
import com.imagero.reader.iptc.IPTC_Record;
import com.imagero.reader.tiff.TiffFile;
import com.imagero.reader.tiff.TiffUtils;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import se.obmevo.corbit.common.FTFile;

class FTUtilTest
{
	@TempDir
	Path mpathTemp;
	
	
	@Test
	void imageDataAndIPTC() throws Exception
	{
		File filePNG = mpathTemp.resolve("a.png").toFile();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", filePNG);
		// Values come back as strings, so the 40 by 20 image gives "40" and "20", not numbers.
		Map<String, Object> map = FTUtil.loadImageData(new FTFile(filePNG), null);
		assertEquals("40", map.get("width.px"));
		assertEquals("20", map.get("height.px"));
		assertTrue(((String) map.get("colorspace")).contains("RGB"));
		// A path that was never written gives null, not an empty map.
		assertNull(FTUtil.loadImageData(new FTFile(mpathTemp.resolve("none.png").toFile()), null));
		
		File fileJPEG = mpathTemp.resolve("plain.jpg").toFile();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", fileJPEG);
		// A JPEG written by ImageIO with no IPTC block also gives null.
		assertNull(FTUtil.loadIPTC(new FTFile(fileJPEG)));
		
		List<IptcRecord> lst = new ArrayList<>();
		lst.add(new IptcRecord(IptcTypes.OBJECT_NAME, "Title"));
		lst.add(new IptcRecord(IptcTypes.KEYWORDS, "red"));
		lst.add(new IptcRecord(IptcTypes.KEYWORDS, "blue"));
		File fileIPTC = mpathTemp.resolve("iptc.jpg").toFile();
		try (OutputStream out = Files.newOutputStream(fileIPTC.toPath()))
		{
			// The rewriter copies the plain JPEG into iptc.jpg with the three records added.
			new JpegIptcRewriter().writeIptc(fileJPEG, out, new PhotoshopApp13Data(lst, new ArrayList<>()));
		}
		Map<Integer, String> mapIPTC = FTUtil.loadIPTC(new FTFile(fileIPTC));
		// Keys are IPTC dataset numbers: the object name sits under 5, and both keyword records
		// sit under 25, joined in order with ", ".
		assertEquals("Title", mapIPTC.get(5));
		assertEquals("red, blue", mapIPTC.get(25));
		
		// TIFF: IPTC as the IPTC action writes it (tag 33723)
		File fileTIFF = mpathTemp.resolve("a.tif").toFile();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "tiff", fileTIFF);
		IPTCEntryCollection collection = new IPTCEntryCollection();
		// The caption is stored as ISO-8859-1 bytes, so the assert on b.tif checks that the å
		// comes back intact from those bytes.
		collection.addEntry(IPTC.getEntryMeta(IPTC_Record.APPLICATION, 120), "Caption \u00e5".getBytes(StandardCharsets.ISO_8859_1));
		IOParameterBlock iopb = new IOParameterBlock(fileTIFF);
		File fileTIFFOut = mpathTemp.resolve("b.tif").toFile();
		iopb.setDestination(fileTIFFOut);
		// insertIPTC writes to the destination set on iopb, which is closed before b.tif is read.
		new TiffUtils().insertIPTC(collection, (TiffFile) new ImageProcOptions(iopb).getImageFile(), 0, iopb);
		iopb.close();
		assertEquals("Caption \u00e5", FTUtil.loadIPTC(new FTFile(fileTIFFOut)).get(120));
	}
	
	
	@Test
	void mp3Tags() throws Exception
	{
		// Ten silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each)
		byte[] rgb = new byte[417 * 10];
		// Each frame starts with the same three header bytes at offset i × 417, and the rest of
		// the 4170 bytes stay zero.
		for (int i = 0; i < 10; i++)
		{
			rgb[i * 417] = (byte) 0xFF;
			rgb[i * 417 + 1] = (byte) 0xFB;
			rgb[i * 417 + 2] = (byte) 0x90;
		}
		Path pathPlain = mpathTemp.resolve("plain.mp3");
		Files.write(pathPlain, rgb);
		
		Mp3File mp3 = new Mp3File(pathPlain.toFile());
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle("Song");
		tag.setArtist("Band");
		tag.setTrack("3/12");
		tag.setYear("2020");
		mp3.setId3v2Tag(tag);
		Path pathTagged = mpathTemp.resolve("tagged.mp3");
		// save writes a new file that carries the tag, leaving plain.mp3 untagged for the last
		// assert.
		mp3.save(pathTagged.toString());
		
		Map<String, String> map = FTUtil.loadMP3(new FTFile(pathTagged.toFile()));
		assertEquals("Song", map.get("title"));
		assertEquals("Band", map.get("artist"));
		// The track value "3/12" is split into track "3" and trackcount "12".
		assertEquals("3", map.get("track"));
		assertEquals("12", map.get("trackcount"));
		assertEquals("2020", map.get("year"));
		// A file with no tag gives an empty map, not null.
		assertTrue(FTUtil.loadMP3(new FTFile(pathPlain.toFile())).isEmpty());
	}
}
