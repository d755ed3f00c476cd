/*
 * Builds a fresh list of IPTCModel entries from a fixed table of application-record datasets, one
 * entry per table row, kept in table order.
 */
package se.obmevo.corbit.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard IPTC fields of the application record (IPTC-IIM record 2).
 */
public class FTIPTCManager
{
	/** Dataset number, name, maximum size in bytes, repeat count (0 = repeatable). */
	private static final Object[][] IPTC_FIELDS = {
		{5, "Object Name", 64, 1}, {7, "Edit Status", 64, 1}, {10, "Urgency", 1, 1},
		{15, "Category", 3, 1}, {20, "Supplemental Category", 32, 0}, {22, "Fixture Identifier", 32, 1},
		{25, "Keywords", 64, 0}, {26, "Content Location Code", 3, 0}, {27, "Content Location Name", 64, 0},
		{30, "Release Date", 8, 1}, {35, "Release Time", 11, 1}, {37, "Expiration Date", 8, 1},
		{38, "Expiration Time", 11, 1}, {40, "Special Instructions", 256, 1}, {55, "Date Created", 8, 1},
		{60, "Time Created", 11, 1}, {65, "Originating Program", 32, 1}, {70, "Program Version", 10, 1},
		{80, "By-line", 32, 0}, {85, "By-line Title", 32, 0}, {90, "City", 32, 1},
		{92, "Sublocation", 32, 1}, {95, "Province/State", 32, 1}, {100, "Country Code", 3, 1},
		{101, "Country Name", 64, 1}, {103, "Original Transmission Reference", 32, 1}, {105, "Headline", 256, 1},
		{110, "Credit", 32, 1}, {115, "Source", 32, 1}, {116, "Copyright Notice", 128, 1},
		{118, "Contact", 128, 0}, {120, "Caption/Abstract", 2000, 1}, {122, "Writer/Editor", 32, 0}
	};
	
	
	public static List<IPTCModel> defaultIPTCFields()
	{
		// Every call builds a new list with new entries, so a caller may change the result without
		// affecting the table or other callers.
		List<IPTCModel> lst = new ArrayList<>();
		// Each row is unpacked by position as dataset number, name, maximum size and repeat count.
		// The casts rely on every row holding Integer, String, Integer, Integer in that order. For
		// example, {25, "Keywords", 64, 0} becomes a repeatable Keywords field of up to 64 bytes.
		for (Object[] rg : IPTC_FIELDS) lst.add(new IPTCModel((Integer) rg[0], (String) rg[1], (Integer) rg[2], (Integer) rg[3]));
		return lst;
	}
}
