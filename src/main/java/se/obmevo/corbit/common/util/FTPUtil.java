package se.obmevo.corbit.common.util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Folder listings over a file server connection.
 */
public class FTPUtil
{
	/**
	 * Lists a remote folder, leaving out "." and "..", and as asked hidden items and empty files.
	 *
	 * @param conn a connected connection
	 * @param strServerPath the folder's path on the server
	 * @param fIgnoreInvisible true to leave out items whose names make them hidden (e.g. ".name")
	 * @param fIgnoreZeroSized true to leave out files of size 0 (folders stay)
	 * @return the items; empty if none
	 */
	public static List<LFtpFile> listFiles(AFTPConnection conn, String strServerPath, boolean fIgnoreInvisible, boolean fIgnoreZeroSized)
			throws IOException, ParseException
	{
		List<LFtpFile> lstResult = new ArrayList<>();

		for (LFtpFile file : conn.list(strServerPath))
		{
			if (".".equals(file.getFileName()) || "..".equals(file.getFileName()))
				continue;
			if (fIgnoreInvisible && LUtil.isHidden(file.getFileName()))
				continue;
			if (fIgnoreZeroSized && !file.isDirectory() && file.getLength() == 0)
				continue;
			lstResult.add(file);
		}
		return lstResult;
	}
}
