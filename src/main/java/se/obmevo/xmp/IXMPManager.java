package se.obmevo.xmp;

import java.io.IOException;
import java.sql.SQLException;

import javafx.collections.ObservableList;

import javax.xml.transform.TransformerException;

/**
 * Holds the XMP properties known to a program, the built-in and the custom ones.
 */
public interface IXMPManager
{
	public ObservableList<IXMPModel> allXMP();
	/** @param strProperty prefix and name, as in "dc:title" */
	public IXMPModel getXMP(String strProperty);
	public IXMPModel getXMP(String strNamespace, String strProperty);
	public IXMPModel updateItem(IXMPModel mod, int iUserID) throws SQLException, TransformerException, IOException;
}
