/*
 * Passes when a configured path names something that exists on the local file system, acting as
 * the restriction "fileExists". The path comes from the "filePath" entry of the parsed setup,
 * trimmed and macro-expanded, so it can depend on the handled item. A relative path resolves
 * against the process working directory, as java.io.File does. Nothing is logged.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;

/**
 * Checks if a rule is valid for the existence of a file.
 */
public class FileExistsRestriction
	extends AServerFilterRestriction {
    @Override
	public String getRestrictionID() {
		return "fileExists";
	}

    @Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger)
            throws XPathExpressionException, IllegalArgumentException, IOException, ParseException
    {
        Map<String, String> mapSetup = null;
        String strPath = null;
        File fileTest = null;
        boolean fPass = false;
        mapSetup = FTCommonUtil.parseRestrictionFileExists(mod);
        strPath = mapSetup.get("filePath");
        strPath = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strPath.trim()));

        // An empty path after expansion creates no File, so the check returns false.
        if(strPath.length() > 0) {
            fileTest = new File(strPath);
        }
        fPass = fileTest != null && fileTest.exists();
        mapSetup = null;
        strPath = null;
        fileTest = null;
        return fPass;
    }
}
