/*
 * Checks each kind of filter restriction end to end on the started workflow server. Each test
 * prepares sample files and calls filter with a restriction, then compares the sorted names that
 * land in the pass copy folder with the files expected to match. filter saves a folder source, the
 * filter, two copy actions and an optional component placed before the filter, links them, starts
 * the workflow, and only then puts the files into the hot folder. It waits until the server counts
 * every file as handled OK, whichever branch the file took. The workflow ID is kept in mstrVCID so
 * the after-each hook stops it.
 */
package se.obmevo.corbit.server.workflow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static se.obmevo.corbit.server.workflow.Components.*;
import static se.obmevo.corbit.server.workflow.WorkflowServer.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.BucketType;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionBucketModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterFolderModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterMiscModel;
import se.obmevo.corbit.server.CorbitServer;

/** Filter restrictions: files pass to one copy and the others to a second, on the server. */
class RestrictionsTest
{
	/**
	 * A fresh folder per test; it holds the sample files, the hot folder "in" and the two copy
	 * folders "pass" and "noPass".
	 */
	@TempDir File mfolder;
	/**
	 * Set by filter once the workflow runs; it stays null in a test that fails before that, and
	 * then stop skips stopWorkflow.
	 */
	String mstrVCID;
	
	@BeforeAll
	static void startServer() throws Exception
	{
		// Started once for the class; every test's workflow runs on this one server.
		WorkflowServer.start();
	}
	
	@AfterEach
	void stop()
	{
		if (mstrVCID != null) stopWorkflow(mstrVCID);
	}
	
	/**
	 * Folder source -> [before] -> file filter -> pass: copy to "pass", noPass: copy to "noPass";
	 * the files are made once the workflow runs. Returns the names in "pass".
	 */
	private String[] filter(AWComponentModel before, FilterRestrictionModel restriction, String... rgstrFile) throws Exception
	{
		// Wraps the restriction in a file filter through fileFilter, then builds the same chain as
		// the overload below.
		return filter(before, fileFilter(restriction), rgstrFile);
	}
	
	/** As above with the given filter component. */
	private String[] filter(AWComponentModel before, AWComponentModel filterModel, String... rgstrFile) throws Exception
	{
		File folderIn = new File(mfolder, "in");
		folderIn.mkdirs();
		// Each link row is {from component, connector, to component}; the folder source gets no
		// row of its own, because the INITIAL row names the first component that items reach.
		List<AWComponentModel> lst = new ArrayList<>();
		List<String[]> lstLink = new ArrayList<>();
		AWComponentModel filter = save(filterModel);
		AWComponentModel pass = save(destination(new ActionCopyModel(), new File(mfolder, "pass")));
		AWComponentModel noPass = save(destination(new ActionCopyModel(), new File(mfolder, "noPass")));
		lst.addAll(Arrays.asList(save(folderSource(folderIn)), filter, pass, noPass));
		if (before != null) {
			// The extra component is saved first so it has the VIID that its link rows use.
			before = save(before);
			lst.add(before);
			lstLink.add(new String[] {"INITIAL", "INITIAL", before.getVIID()});
			// Items leave the extra component by its passon connector into the filter, so in the
			// bucket test the filter sees the value the action set.
			lstLink.add(new String[] {before.getVIID(), "passon", filter.getVIID()});
		} else {
			lstLink.add(new String[] {"INITIAL", "INITIAL", filter.getVIID()});
		}
		lstLink.add(new String[] {filter.getVIID(), "pass", pass.getVIID()});
		lstLink.add(new String[] {filter.getVIID(), "noPass", noPass.getVIID()});
		// The workflow is running before any file exists, so the files below arrive in the hot
		// folder as new items.
		mstrVCID = runWorkflow(lst.toArray(new AWComponentModel[0]), lstLink.toArray(new String[0][]));
		for (String strName : rgstrFile) {
			File file = new File(mfolder, strName);
			// A name with no prepared file gets one whose content is its own name; for example,
			// small.txt holds the nine bytes "small.txt".
			if (!file.exists()) Files.writeString(file.toPath(), strName);
			// Prepared folders are moved whole so the folder filter sees them with their entries.
			// Files are copied with their attributes so that a back-dated modification time, as in
			// modificationTime, survives.
			if (file.isDirectory()) Files.move(file.toPath(), new File(folderIn, strName).toPath());
			else Files.copy(file.toPath(), new File(folderIn, strName).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		// The count includes items sent to noPass, so equality with the file count means every
		// item has finished, not only the matching ones.
		await(60, () -> CorbitServer.getLiveWorkflowManager().getDataWithVCID(mstrVCID).getHandledOkCount() == rgstrFile.length);
		String[] rgstr = new File(mfolder, "pass").list();
		// list returns null when no copy ever created the pass folder, as in
		// timeFromDiscoveryStops; that case becomes an empty array.
		if (rgstr == null) return new String[0];
		// File.list gives no set order, so sorting makes the array comparison stable.
		Arrays.sort(rgstr);
		return rgstr;
	}
	
	@Test
	void fileName() throws Exception
	{
		// The test expects a.txt to match *.TXT, so matching must ignore case; the second pattern,
		// after the semicolon, matches neither file.
		assertArrayEquals(new String[] {"a.txt"}, filter(null, restriction("fileName", false, "<data>*.TXT;c?.pdf</data>"), "a.txt", "b.jpg"));
	}
	
	@Test
	void invertedFileName() throws Exception
	{
		// Inverted, the restriction passes what does not match *.txt, so only b.jpg reaches pass.
		assertArrayEquals(new String[] {"b.jpg"}, filter(null, restriction("fileName", true, "<data>*.txt</data>"), "a.txt", "b.jpg"));
	}
	
	@Test
	void fileSize() throws Exception
	{
		// 2048 bytes are 2 kb, above the limit of 1 kb, while small.txt is made by filter with
		// only 9 bytes.
		Files.writeString(new File(mfolder, "big.txt").toPath(), "x".repeat(2048));
		assertArrayEquals(new String[] {"big.txt"},
				filter(null, restriction("fileSize", false, "<data compare=\"moreThan\" unit=\"kb\">1</data>"), "big.txt", "small.txt"));
	}
	
	@Test
	void pageCount() throws Exception
	{
		// two.pdf has two blank pages and one.pdf has one, so only two.pdf meets equals 2.
		pdf(new File(mfolder, "two.pdf"), 2);
		pdf(new File(mfolder, "one.pdf"), 1);
		assertArrayEquals(new String[] {"two.pdf"},
				filter(null, restriction("pageCount", false, "<data compare=\"equals\">2</data>"), "two.pdf", "one.pdf"));
	}
	
	@Test
	void imageDimensions() throws Exception
	{
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(mfolder, "wide.png"));
		ImageIO.write(new BufferedImage(50, 100, BufferedImage.TYPE_INT_RGB), "png", new File(mfolder, "narrow.png"));
		// wide.png is 200 by 100 pixels, so its width is above 100 and its height equals 100;
		// narrow.png fails on its width of 50.
		assertArrayEquals(new String[] {"wide.png"}, filter(null,
				restriction("imageDimensions", false, "<data compareW=\"moreThan\" valueW=\"100\" compareH=\"equals\" valueH=\"100\"/>"),
				"wide.png", "narrow.png"));
	}
	
	/** The Bucket action sets an object bucket value that the bucket restriction then tests. */
	@Test
	void bucket() throws Exception
	{
		ActionBucketModel action = new ActionBucketModel();
		action.setBucketType(BucketType.OBJECT);
		// The key ext is the one the restriction reads back; the test expects the value set for
		// a.pdf to equal .pdf and the value for b.txt not to.
		action.getBuckets().add(new BucketModel("ext", "%E%"));
		assertArrayEquals(new String[] {"a.pdf"}, filter(action,
				restriction("bucket", false, "<data bucketType=\"object\" key=\"ext\" compare=\"equals\">.pdf</data>"), "a.pdf", "b.txt"));
	}
	
	/**
	 * Writes a PDF with iPages blank pages of the default size; the try block closes the document
	 * after saving.
	 */
	static void pdf(File file, int iPages) throws Exception
	{
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < iPages; i++) doc.addPage(new PDPage());
			doc.save(file);
		}
	}
	
	/**
	 * Creates a file in the temp folder whose content is its own name, and returns it so the
	 * caller can change its attributes.
	 */
	private File file(String strName) throws Exception
	{
		File file = new File(mfolder, strName);
		Files.writeString(file.toPath(), strName);
		return file;
	}
	
	/**
	 * Runs the external convert command in the temp folder, with a 10 by 10 pixel canvas ahead of
	 * the given arguments. waitFor makes sure the image exists before the next step; the exit code
	 * is not checked.
	 */
	private void magick(String... rgstr) throws Exception
	{
		List<String> lst = new ArrayList<>(List.of("convert", "-size", "10x10"));
		lst.addAll(Arrays.asList(rgstr));
		new ProcessBuilder(lst).directory(mfolder).inheritIO().start().waitFor();
	}
	
	@Test
	void fileExists() throws Exception
	{
		file("flag-a.txt");
		// Only a.txt has a flag file beside it. The test expects %FILE_NAME% to become the item's
		// name, so b.txt looks for flag-b.txt, which does not exist.
		assertArrayEquals(new String[] {"a.txt"}, filter(null,
				restriction("fileExists", false, "<data>" + mfolder.getAbsolutePath() + "/flag-%FILE_NAME%</data>"), "a.txt", "b.txt"));
	}
	
	@Test
	void modificationTime() throws Exception
	{
		// Back-dated by 2 × 86400000 ms, that is two days, which exceeds the 1 day limit; new.txt
		// is created fresh by filter and fails.
		file("old.txt").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertArrayEquals(new String[] {"old.txt"},
				filter(null, restriction("modificationTime", false, "<data compare=\"moreThan\" unit=\"day\">1</data>"), "old.txt", "new.txt"));
	}
	
	@Test
	void timeFromDiscovery() throws Exception
	{
		// Both files are discovered moments before the check, well under an hour, so both pass.
		assertArrayEquals(new String[] {"a.txt", "b.txt"},
				filter(null, restriction("timeFromDiscovery", false, "<data compare=\"lessThan\" unit=\"hour\">1</data>"), "a.txt", "b.txt"));
	}
	
	@Test
	void timeFromDiscoveryStops() throws Exception
	{
		// With moreThan one hour, no file can pass within the wait. The item must still count as
		// handled OK for filter to return, and the pass folder stays empty.
		assertArrayEquals(new String[0],
				filter(null, restriction("timeFromDiscovery", false, "<data compare=\"moreThan\" unit=\"hour\">1</data>"), "a.txt"));
	}
	
	/** The Folder filter gets the hot folder's subfolders as items: their name and entry count. */
	@Test
	void folderFilter() throws Exception
	{
		// Builds sub1 and other with two entries each and sub2 with one; each entry holds its own
		// path as text.
		for (String str : new String[] {"sub1/a", "sub1/b", "sub2/a", "other/a", "other/b"}) {
			new File(mfolder, str).getParentFile().mkdirs();
			file(str);
		}
		// The test expects both restrictions to hold together: sub* leaves sub1 and sub2, equals 2
		// leaves sub1 and other, so only sub1 passes.
		FilterFolderModel folder = restrict(new FilterFolderModel(), restriction("folderName", false, "<data>sub*</data>"),
				restriction("folderSize", false, "<data compare=\"equals\">2</data>"));
		folder.setName("Folders");
		// The three names already exist as folders, so filter moves them into the hot folder
		// instead of writing files.
		assertArrayEquals(new String[] {"sub1"}, filter(null, folder, "sub1", "sub2", "other"));
	}
	
	@Test
	void colorspace() throws Exception
	{
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", new File(mfolder, "rgb.png"));
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY), "png", new File(mfolder, "gray.png"));
		// Both images are 10 by 10 and differ only in buffered image type, RGB versus
		// single-channel gray; the restriction asks for RGB.
		assertArrayEquals(new String[] {"rgb.png"}, filter(null, restriction("colorspace", false, "<data valueID=\"RGB\"/>"), "rgb.png", "gray.png"));
	}
	
	@Test
	void resolution() throws Exception
	{
		// 300 and 72 pixels per inch against a limit of more than 200 on both axes, so hi.jpg
		// passes and lo.jpg fails.
		magick("xc:white", "-units", "PixelsPerInch", "-density", "300", "hi.jpg");
		magick("xc:white", "-units", "PixelsPerInch", "-density", "72", "lo.jpg");
		assertArrayEquals(new String[] {"hi.jpg"}, filter(null, restriction("resolution", false,
				"<data compareX=\"moreThan\" valueX=\"200\" compareY=\"moreThan\" valueY=\"200\"/>"), "hi.jpg", "lo.jpg"));
	}
	
	@Test
	void pdfVersion() throws Exception
	{
		// old.pdf keeps the version PDDocument sets by default, which the test expects not to
		// exceed 1.6, while new.pdf is set to 1.7.
		pdf(new File(mfolder, "old.pdf"), 1);
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.setVersion(1.7f);
			doc.save(new File(mfolder, "new.pdf"));
		}
		assertArrayEquals(new String[] {"new.pdf"},
				filter(null, restriction("PDFVersion", false, "<data compare=\"moreThan\">1.6</data>"), "new.pdf", "old.pdf"));
	}
	
	@Test
	void pdfFormat() throws Exception
	{
		for (String str : new String[] {"a4.pdf", "letter.pdf"}) {
			try (PDDocument doc = new PDDocument()) {
				// PDFBox's A4 is about 210 by 297 mm and LETTER about 216 by 279 mm. Read in
				// millimetres, only A4 is narrower than 212 and taller than 290; letter fails
				// both.
				doc.addPage(new PDPage(str.startsWith("a4") ? PDRectangle.A4 : PDRectangle.LETTER));
				doc.save(new File(mfolder, str));
			}
		}
		assertArrayEquals(new String[] {"a4.pdf"}, filter(null, restriction("PDFFormat", false,
				"<data boxType=\"MediaBox\" compareWidth=\"lessThan\" valueWidth=\"212\" compareHeight=\"moreThan\" valueHeight=\"290\"/>"),
				"a4.pdf", "letter.pdf"));
	}
	
	/** The Misc filter runs its restrictions on any item. */
	@Test
	void miscFilter() throws Exception
	{
		// A single name restriction, a.*, inside a Misc filter, passed to the filter overload that
		// takes a whole component.
		FilterMiscModel misc = restrict(new FilterMiscModel(), restriction("fileName", false, "<data>a.*</data>"));
		misc.setName("Misc");
		assertArrayEquals(new String[] {"a.txt"}, filter(null, misc, "a.txt", "b.txt"));
	}
	
	/** IPTC object name (dataset 2:05) written by exiftool. */
	@Test
	void iptc() throws Exception
	{
		tagged("-IPTC:ObjectName=Hello");
		// Only tagged.jpg gets the object name, so plain.jpg has no value to compare and goes to
		// noPass.
		assertArrayEquals(new String[] {"tagged.jpg"},
				filter(null, restriction("iptc", false, "<data iptc=\"5\" compare=\"equals\">Hello</data>"), "tagged.jpg", "plain.jpg"));
	}
	
	/** tagged.jpg gets the exiftool tag, plain.jpg none. */
	private void tagged(String strTag) throws Exception
	{
		// Both images are made the same way; afterwards exiftool changes only tagged.jpg, in
		// place, because of -overwrite_original.
		for (String str : new String[] {"tagged.jpg", "plain.jpg"}) magick("xc:white", str);
		new ProcessBuilder("exiftool", "-overwrite_original", strTag, "tagged.jpg").directory(mfolder).inheritIO().start().waitFor();
	}
	
	@Test
	void xmp() throws Exception
	{
		tagged("-XMP-dc:Title=Hello");
		// The XMP title is read from the Dublin Core namespace; contains Hello matches tagged.jpg
		// only.
		assertArrayEquals(new String[] {"tagged.jpg"}, filter(null, restriction("XMP", false,
				"<data ns=\"http://purl.org/dc/elements/1.1/\" property=\"title\" compare=\"contains\">Hello</data>"), "tagged.jpg", "plain.jpg"));
	}
	
	/** A tiny MP3: an ID3v2.3 tag with title and year, and silent MPEG-1 layer III frames. */
	private void mp3(String strName, String strTitle, String strYear) throws Exception
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Each text body starts with a zero byte ahead of the ISO-8859-1 text, so "Hello" gives 6
		// bytes and "2001" gives 5.
		byte[] rgbTitle = ("\0" + strTitle).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		byte[] rgbYear = ("\0" + strYear).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		// The tag size counts both 10-byte frame headers plus their bodies: for "Hello" and "2001"
		// it is 20 + 6 + 5 = 31, stored in the last header byte only.
		int iSize = 20 + rgbTitle.length + rgbYear.length;
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) iSize});
		// Each frame header is a four-letter ID, a four-byte size with only its last byte set, and
		// two zero bytes.
		out.write(new byte[] {'T', 'I', 'T', '2', 0, 0, 0, (byte) rgbTitle.length, 0, 0});
		out.write(rgbTitle);
		out.write(new byte[] {'T', 'Y', 'E', 'R', 0, 0, 0, (byte) rgbYear.length, 0, 0});
		out.write(rgbYear);
		// Twenty equal 417-byte frames follow the tag; only their first three bytes are set and
		// the rest are zero.
		for (int i = 0; i < 20; i++) {
			byte[] rgbFrame = new byte[417];
			rgbFrame[0] = (byte) 0xFF; rgbFrame[1] = (byte) 0xFB; rgbFrame[2] = (byte) 0x90;
			out.write(rgbFrame);
		}
		Files.write(new File(mfolder, strName).toPath(), out.toByteArray());
	}
	
	@Test
	void mp3String() throws Exception
	{
		mp3("hit.mp3", "Hello", "2001");
		mp3("other.mp3", "Other", "2001");
		// Hel* matches hit.mp3's title "Hello" and not other.mp3's "Other".
		assertArrayEquals(new String[] {"hit.mp3"}, filter(null, restriction("mp3string.title", false, "<data>Hel*</data>"), "hit.mp3", "other.mp3"));
	}
	
	/** An MP3 without the tested tag goes to noPass, its handler OK. */
	@Test
	void mp3StringWithoutTheTag() throws Exception
	{
		mp3("hit.mp3", "Hello", "2001");
		// The file has only title and year frames, so the album restriction has nothing to match,
		// even with *.
		assertArrayEquals(new String[0], filter(null, restriction("mp3string.album", false, "<data>*</data>"), "hit.mp3"));
	}
	
	@Test
	void mp3Int() throws Exception
	{
		mp3("new.mp3", "New", "2020");
		mp3("old.mp3", "Old", "1990");
		// Years 2020 and 1990 are tested against moreThan 2000.
		assertArrayEquals(new String[] {"new.mp3"},
				filter(null, restriction("mp3int.year", false, "<data compare=\"moreThan\">2000</data>"), "new.mp3", "old.mp3"));
	}
}
