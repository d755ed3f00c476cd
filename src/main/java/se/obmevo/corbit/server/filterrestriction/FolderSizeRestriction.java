/*
 * Compares how many entries a folder directly contains with a configured number, acting as the
 * restriction "folderSize"; no byte sizes are summed. The size setup gives the value, the
 * comparison and an optional countInvisible flag. getFileCount lists the item's immediate children
 * once and counts them, skipping hidden ones unless the flag is set. The count and the
 * macro-expanded value go to NumberCompare, and the outcome is logged.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.NumberCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;

/**
 * Checks if a rule is valid for the folder size.
 */
public class FolderSizeRestriction
	extends AServerFilterRestriction {

    /**
     * Only one level is counted, and children of subfolders are not visited. A null item or a null
     * listing counts as 0; for example, 5 children with 2 hidden give 3, or 5 when fCountInvisible
     * is true.
     */
    private int getFileCount(IFileItem file, boolean fCountInvisible)
    throws IOException {
        int iCount = 0, iM;
        IFileItem[] rgchild;
        rgchild = file == null ? null : file.listFiles();
        iM = rgchild == null ? 0 : rgchild.length;
        for(int i=0;i<iM;i++) {
            if(fCountInvisible || (!rgchild[i].isHidden())) {
                iCount++;
            }
        }
        rgchild = null;
        return iCount;
    }

    @Override
	public String getRestrictionID() {
		return "folderSize";
	}

    @Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger)
            throws ParseException, XPathExpressionException, IllegalArgumentException, IOException
    {
        Map<String, String> mapSetup = null;
        String strValueCheck = null;
        NumberCompare compare = null;
        boolean fPass = false;
        mapSetup = FTCommonUtil.parseRestrictionSizeSetup(mod);
        strValueCheck = mapSetup.get("value");
        strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));

        // Items that are not IFileItem count as 0. The flag is true only for the text "true" in
        // any letter case, as Boolean string parsing works.
        int iCount = getFileCount((item instanceof IFileItem ? (IFileItem) item : null), (mapSetup.containsKey("countInvisible") ? (new Boolean(mapSetup.get("countInvisible").toString()).booleanValue()) : false));
        compare = NumberCompare.parse(mapSetup.get("compare"));
        // The threshold is parsed as a double after macro expansion, and a non-numeric value
        // throws NumberFormatException.
        fPass = compare.check(iCount, Double.parseDouble(strValueCheck));
        logger.log(new StringBuilder("Tests folder size <b>").append(iCount).append("</b> with test value <b>").append(strValueCheck).append("</b> and comparison: ").append(mapSetup.get("compare")).append("; Result: ").append(fPass).toString());

        mapSetup = null;
        strValueCheck = null;
        return fPass;
    }
}
