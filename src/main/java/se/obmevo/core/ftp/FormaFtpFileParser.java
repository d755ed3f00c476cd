package se.obmevo.core.ftp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jscape.inet.ftp.FtpFile;
import com.jscape.inet.ftp.FtpFileParser;

/**
 * Fallback parser for listings that the built-in parsers leave empty. It takes Unix-style lines with any number of
 * owner and group columns ("drwxr-xr-x 1 owner group 4096 Jan 01 12:00 name"), and other lines as a file's bare name.
 */
public class FormaFtpFileParser implements FtpFileParser
{
	private static final Pattern UNIX = Pattern.compile("^([-dl])[-rwxsStT]{9}\\S*\\s+.*?(\\d+)\\s+(\\w{3}\\s+\\d{1,2}\\s+(?:\\d{1,2}:\\d{2}|\\d{4}))\\s+(.+)$");

	@Override
	public FtpFile parse(String strLine)
	{
		Matcher m;
		String strName;

		if (strLine == null || strLine.isBlank() || strLine.startsWith("total "))
			return null;
		m = UNIX.matcher(strLine.trim());
		if (!m.matches())
			return new FtpFile(strLine.trim(), 0, false, 0);

		strName = m.group(4);
		// A link is listed as "name -> target"
		if ("l".equals(m.group(1)) && strName.contains(" -> "))
			strName = strName.substring(0, strName.indexOf(" -> "));
		return new FtpFile(strName, Long.parseLong(m.group(2)), "d".equals(m.group(1)), parseTime(m.group(3).replaceAll("\\s+", " ")));
	}

	/**
	 * A date with a time of day ("Jan 01 12:00") lies in the last twelve months, allowing a day for the server's time
	 * zone; one with a year ("Jan 01 2020") does not need to. Unreadable dates give 0.
	 */
	private long parseTime(String strDate)
	{
		Calendar calNow = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();

		try
		{
			if (strDate.contains(":"))
			{
				cal.setTime(new SimpleDateFormat("MMM d HH:mm", Locale.ENGLISH).parse(strDate));
				cal.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
				if (cal.getTimeInMillis() > calNow.getTimeInMillis() + 86400000L)
					cal.add(Calendar.YEAR, -1);
			}
			else
				cal.setTime(new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH).parse(strDate));
		}
		catch (ParseException e)
		{
			return 0;
		}
		return cal.getTimeInMillis();
	}
}
