package se.obmevo.corbit.common.macro;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed macro text: literal texts and macro calls (`%NAME%`, `%NAME(p1,p2,...)%`, with
 * macro texts as parameters). `%%` stands for `%` and `%,%` for `,`.
 */
public class MacroContainer
{
	/** A part is a literal String or a Call. */
	private final List<Object> mlstPart = new ArrayList<>();
	
	
	/**
	 * A macro call: the macro's name and its parameters.
	 */
	static class Call
	{
		final String mstrName;
		final List<MacroContainer> mlstParam;
		
		Call(String strName, List<MacroContainer> lstParam)
		{
			mstrName = strName;
			mlstParam = lstParam;
		}
	}
	
	
	List<Object> parts()
	{
		return Collections.unmodifiableList(mlstPart);
	}
	
	
	/**
	 * Parses the text. A `%` that starts no macro is kept as text.
	 *
	 * @throws ParseException for a macro whose parameter list is not closed by ")%"
	 */
	static MacroContainer parse(String strText) throws ParseException
	{
		MacroContainer mc = new MacroContainer();
		StringBuilder sbText = new StringBuilder();
		int i = 0;
		int iLen = strText == null ? 0 : strText.length();
		
		while (i < iLen)
		{
			char c = strText.charAt(i);
			if (c != '%')
			{
				sbText.append(c);
				i++;
				continue;
			}
			if (strText.startsWith("%%", i))
			{
				sbText.append('%');
				i += 2;
				continue;
			}
			if (strText.startsWith("%,%", i))
			{
				sbText.append(',');
				i += 3;
				continue;
			}
			
			// Macro name
			int iName = i + 1;
			while (iName < iLen && (Character.isLetterOrDigit(strText.charAt(iName)) || strText.charAt(iName) == '_')) iName++;
			if (iName == i + 1 || iName >= iLen || (strText.charAt(iName) != '%' && strText.charAt(iName) != '('))
			{
				sbText.append(c);
				i++;
				continue;
			}
			String strName = strText.substring(i + 1, iName);
			List<MacroContainer> lstParam = new ArrayList<>();
			if (strText.charAt(iName) == '(')
			{
				int iEnd = parseParameters(strText, iName + 1, lstParam);
				if (iEnd < 0 || iEnd + 1 >= iLen || strText.charAt(iEnd + 1) != '%') throw new ParseException("Macro " + strName + " is not closed by \")%\"", i);
				i = iEnd + 2;
			}
			else i = iName + 1;
			
			if (sbText.length() > 0) mc.mlstPart.add(sbText.toString());
			sbText.setLength(0);
			mc.mlstPart.add(new Call(strName, lstParam));
		}
		if (sbText.length() > 0) mc.mlstPart.add(sbText.toString());
		
		return mc;
	}
	
	
	/**
	 * Parses the parameters from iStart up to the closing parenthesis; commas and parentheses
	 * inside nested macros and `%,%` do not count.
	 *
	 * @return index of the closing parenthesis, -1 when there is none
	 */
	private static int parseParameters(String strText, int iStart, List<MacroContainer> lstParam) throws ParseException
	{
		int iDepth = 0;
		int iParam = iStart;
		
		for (int i = iStart; i < strText.length(); i++)
		{
			char c = strText.charAt(i);
			if (strText.startsWith("%,%", i) || strText.startsWith("%%", i))
			{
				i += strText.startsWith("%,%", i) ? 2 : 1;
				continue;
			}
			if (c == '(') iDepth++;
			else if (c == ')' && iDepth > 0) iDepth--;
			else if ((c == ',' || c == ')') && iDepth == 0)
			{
				lstParam.add(parse(strText.substring(iParam, i)));
				if (c == ')') return i;
				iParam = i + 1;
			}
		}
		return -1;
	}
}
