package se.obmevo.corbit.common;

import java.util.logging.Level;

import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Rebuilds handled items (files, FTP files, emails, assets, source errors) from their XML.
 */
public class ItemWrapperUtil
{
	/**
	 * The item of the XML element written by its toXML, null when the element names no known
	 * item or cannot be read.
	 */
	public static IItemWrapper getItem(Element elItem)
	{
		IItemWrapper item = null;
		
		if (elItem == null) return null;
		switch (elItem.getNodeName())
		{
		case "FTFile": item = new FTFile(); break;
		case "LFtpFile": item = new LFtpFile(); break;
		case "LEmailData": item = new LEmailData(); break;
		case "SourceErrorItem": item = new SourceErrorItem(); break;
		case "FTTimerObject": item = new FTTimerObject(); break;
		default: item = new PortfolioAssetModel(); break;
		}
		
		try {item.fromXML(elItem);}
		catch (Exception e)
		{
			LUtil.log(Level.SEVERE, "Could not read item of type " + elItem.getNodeName(), e);
			return null;
		}
		return item;
	}
}
