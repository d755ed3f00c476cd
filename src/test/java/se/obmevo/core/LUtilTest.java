/*
 * Checks the helpers that filters and actions rest on: wildcard name matching, number and time
 * comparisons, splitting of delimited lists, and a destination's round trip through a property
 * map. Each test calls static helpers with fixed inputs, and no state is shared between tests.
 */
package se.obmevo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.obmevo.DestinationModel;
import se.obmevo.NumberCompare;
import se.obmevo.TimeCompare;
import se.obmevo.util.StringUtil;

/**
 * Rules the filters and actions rest on.
 */
public class LUtilTest {
	@Test
	public void nameFilters() {
		// Matching ignores case: the upper-case pattern matches a lower-case name.
		assertTrue(LUtil.filterText("*.PDF", "report.pdf"));
		// A semicolon separates patterns, and the name matches if any one of them does.
		assertTrue(LUtil.filterText("a?c.txt;*.jpg", "photo.jpg"));
		assertTrue(LUtil.filterText("a?c.txt", "abc.txt"));
		// "?" stands for exactly one character, so two characters between a and c do not match.
		assertFalse(LUtil.filterText("a?c.txt", "abbc.txt"));
		// A pattern without wildcards must match the whole name, not a prefix of it.
		assertFalse(LUtil.filterText("report", "report.pdf"));
		// A dot in the pattern is a literal dot, not any character.
		assertFalse(LUtil.filterText("a.b", "axb"));
	}

	@Test
	public void comparisons() {
		assertTrue(NumberCompare.parse("lessThan").check(1024, 2048));
		assertFalse(NumberCompare.parse("moreThan").check(1024, 2048));
		// The inverse of EQUALS, parsed back from its value, holds for the unequal values 1 and 2.
		assertTrue(NumberCompare.parse(NumberCompare.EQUALS.invert().getValue()).check(1, 2));
		// An unrecognised name still parses to a comparison, and for 5 and 6 it holds.
		assertTrue(NumberCompare.parse("unknown").check(5, 6));
		long lNow = System.currentTimeMillis();
		// A file changed two days ago is more than one day old.
		assertTrue(TimeCompare.MORE_THAN.compare(lNow - 86400000L, lNow - 2 * 86400000L));
		assertFalse(TimeCompare.LESS_THAN.compare(lNow - 86400000L, lNow - 2 * 86400000L));
	}

	@Test
	public void lists() {
		// With both flags set, items are trimmed and the empty piece between the two semicolons is
		// dropped, leaving three addresses.
		List<String> lst = StringUtil.separateList(" a@x.se, b@y.se;;c@z.se ", Arrays.asList(",", ";"), true, true);
		assertEquals(Arrays.asList("a@x.se", "b@y.se", "c@z.se"), lst);
		// The quote character keeps the "|" inside quotes from splitting, and the quotes stay in
		// the item.
		assertEquals(Arrays.asList("'a|b'", "c"), StringUtil.separateList("'a|b'|c", "|", "'", true, false));
	}

	@Test
	public void destinationKeptInProperties() throws Exception {
		DestinationModel dest = new DestinationModel();
		dest.setRootFolder("/out");
		dest.setRoutingFolder("%D%");
		dest.setOverwrite(true);
		Map<String, String> map = new HashMap<>();
		DestinationModel.exportDestination(dest, map, null);
		DestinationModel destRead = DestinationModel.parseDestination(map, null);
		assertEquals("/out", destRead.getRootFolder());
		assertEquals("%D%", destRead.getRoutingFolder());
		// A file name that was never set reads back as an empty string, and an unset
		// keep-folder-structure flag reads back as false.
		assertEquals("", destRead.getFileName());
		assertTrue(destRead.getOverwrite());
		assertFalse(destRead.getKeepFolderStructure());
	}
}
