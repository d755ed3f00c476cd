/*
 * Checks how CorbitMacroUtil renders macro text: file name and folder macros from an FTFile,
 * escapes, the CASE, MATH, DATE_COMPARE and D functions, a free index that skips existing files,
 * and file content streamed line by line. renderMacroString returns text and throws ParseException
 * on malformed or failing input. renderFilePathMacro works on parsed macro text against a target
 * folder. renderMacro returns a MacroResultContainer whose results can be streamed or written to a
 * file.
 */
package se.obmevo.corbit.common.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.common.FTFile;

class CorbitMacroUtilTest
{
	@TempDir
	Path mpathTemp;
	
	
	@Test
	void fileNameMacrosAndEscapes() throws ParseException
	{
		FTFile file = new FTFile("/data/in/report.final.pdf");
		
		// %F% is the name without its last extension and %E% is that extension with its dot:
		// report.final.pdf splits at the last dot into report.final and .pdf.
		assertEquals("report.final-copy.pdf", CorbitMacroUtil.renderMacroString("%F%-copy%E%", null, file));
		assertEquals("report.final.pdf in /data/in", CorbitMacroUtil.renderMacroString("%FILE_NAME% in %FOLDER_PATH%", null, file));
		// %% and %,% are literals, a lone % and unknown macros stay as written
		assertEquals("100% sure, 5%", CorbitMacroUtil.renderMacroString("100%% sure%,% 5%", null, null));
		assertEquals("%NOPE(a,b)%", CorbitMacroUtil.renderMacroString("%NOPE(a,b)%", null, null));
		// An unclosed parameter list is an error, unlike an unknown macro, which stays as written.
		assertThrows(ParseException.class, () -> CorbitMacroUtil.renderMacroString("%D(yyyy", null, null));
	}
	
	
	@Test
	void functions() throws ParseException
	{
		FTFile file = new FTFile("/data/a.txt");
		
		// numbers compare as numbers, texts as texts; nested macros in parameters
		assertEquals("big", CorbitMacroUtil.renderMacroString("%CASE(10>9,big,small)%", null, null));
		// abc and abd are compared as text and differ, so the else value is returned.
		assertEquals("no", CorbitMacroUtil.renderMacroString("%CASE(abc==abd,yes,no)%", null, null));
		assertEquals("txt file", CorbitMacroUtil.renderMacroString("%CASE(%E%==.txt,txt file,other)%", null, file));
		// 10 divided by 3 is 3.333..., and the last parameter keeps 2 decimals, giving 3.33.
		assertEquals("3.33", CorbitMacroUtil.renderMacroString("%MATH(/,10,3,2)%", null, null));
		assertEquals("12", CorbitMacroUtil.renderMacroString("%MATH(*,4,3)%", null, null));
		// The result is the first time minus the second in seconds: 10:00:00 minus 10:01:30 is
		// -90.
		assertEquals("-90", CorbitMacroUtil.renderMacroString("%DATE_COMPARE(10:00:00,HH:mm:ss,10:01:30,HH:mm:ss)%", null, null));
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -2);
		// The second parameter moves the date by days, here two days back.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(cal.getTime()), CorbitMacroUtil.renderMacroString("%D(yyyyMMdd,-2)%", null, null));
		// Dividing by zero throws ParseException instead of returning a result.
		assertThrows(ParseException.class, () -> CorbitMacroUtil.renderMacroString("%MATH(/,1,0)%", null, null));
	}
	
	
	@Test
	void freeIndexSkipsExistingFiles() throws Exception
	{
		Files.writeString(mpathTemp.resolve("a-1.txt"), "x");
		Files.writeString(mpathTemp.resolve("a-2.txt"), "x");
		
		String strName = CorbitMacroUtil.renderFilePathMacro(CorbitMacroUtil.parseMacroText("%F%-%FREE_INDEX%%E%"), null, null, 
				new FTFile("/src/a.txt"), null, new FTFile(mpathTemp.toFile()), null, null, 1, -1);
		// With a-1.txt and a-2.txt already in the target folder, the first free index is 3.
		assertEquals("a-3.txt", strName);
	}
	
	
	@Test
	void fileContentIsStreamedByLine() throws Exception
	{
		File file = mpathTemp.resolve("list.txt").toFile();
		Files.writeString(file.toPath(), "one\ntwo\nthree\n", StandardCharsets.UTF_8);
		MacroResultContainer mr = CorbitMacroUtil.renderMacro("%FILE_CONTENT%", null, new FTFile(file));
		List<String> lst = new ArrayList<>();
		
		// The content is offered as a list to stream, not as one string.
		assertTrue(mr.isStreamedList());
		mr.streamList(new MacroListStreamer()
		{
			// isActive turns false after one entry, and the offset of 1 skips the first line, so
			// only index 1 with "two" is collected.
			@Override public boolean isActive() {return lst.size() < 1;}
			@Override public boolean iterate(int i, AMacroResult macro) {return lst.add(i + ":" + macro);}
			@Override public void log(Level level, String strMessage, Throwable e) {}
		}, 1);
		// starts at the offset and stops when the streamer is no longer active
		assertEquals(List.of("1:two"), lst);
		
		Path pathCopy = mpathTemp.resolve("copy.txt");
		((MacroResultFile) mr.results().get(0)).writeToFile(pathCopy, StandardCharsets.UTF_8, false);
		((MacroResultFile) mr.results().get(0)).writeToFile(pathCopy, StandardCharsets.UTF_8, true);
		// The first write replaces the file and the second, with append true, adds to it, so the
		// content appears twice.
		assertEquals("one\ntwo\nthree\none\ntwo\nthree\n", Files.readString(pathCopy));
	}
}
