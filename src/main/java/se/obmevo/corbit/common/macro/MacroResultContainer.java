package se.obmevo.corbit.common.macro;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import se.obmevo.bucket.IBucketItem;

/**
 * The results of a rendered macro text, in order; its text is the results' texts joined.
 */
public class MacroResultContainer implements IBucketItem
{
	private final List<AMacroResult> mlstResult = new ArrayList<>();
	
	
	void add(AMacroResult result)
	{
		// Neighbouring texts are joined into one result
		int iLast = mlstResult.size() - 1;
		if (result instanceof AMacroResult.Text && iLast >= 0 && mlstResult.get(iLast) instanceof AMacroResult.Text)
			mlstResult.set(iLast, new AMacroResult.Text(mlstResult.get(iLast).toString() + result));
		else if (!(result instanceof AMacroResult.Text) || !result.toString().isEmpty())
			mlstResult.add(result);
	}
	
	
	/**
	 * The part of the text from iStart to iEnd, as a text result.
	 */
	public MacroResultContainer clone(int iStart, int iEnd)
	{
		MacroResultContainer mr = new MacroResultContainer();
		mr.add(new AMacroResult.Text(toString().substring(iStart, iEnd)));
		return mr;
	}
	
	
	public int indexOf(String str, int iFrom)
	{
		return toString().indexOf(str, iFrom);
	}
	
	
	/**
	 * True when the result is one file, whose lines are handed out by streamList.
	 */
	public boolean isStreamedList()
	{
		return mlstResult.size() == 1 && mlstResult.get(0) instanceof MacroResultFile;
	}
	
	
	public int length()
	{
		return toString().length();
	}
	
	
	public List<AMacroResult> results()
	{
		return Collections.unmodifiableList(mlstResult);
	}
	
	
	/**
	 * Hands the lines of the file result, from line iOffset on, to the streamer while it is
	 * active.
	 */
	public void streamList(MacroListStreamer streamer, int iOffset) throws IOException
	{
		try (BufferedReader reader = ((MacroResultFile) mlstResult.get(0)).openReader())
		{
			String strLine;
			for (int i = 0; (strLine = reader.readLine()) != null && streamer.isActive(); i++)
			{
				if (i >= iOffset) streamer.iterate(i, new AMacroResult.Text(strLine));
			}
		}
		catch (IOException e)
		{
			streamer.log(Level.SEVERE, "Could not stream list", e);
			throw e;
		}
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (AMacroResult result : mlstResult) sb.append(result);
		return sb.toString();
	}
	
	
	/**
	 * At most iMax characters of the text from iStart; strMore is added when it was cut.
	 */
	public String toStringLimit(int iStart, int iMax, String strMore)
	{
		String str = toString();
		if (iStart >= str.length()) return "";
		return str.length() - iStart <= iMax ? str.substring(iStart) : str.substring(iStart, iStart + iMax) + strMore;
	}
}
