/*
 * Holds a dynamic list of when-restriction rows, with a minimum row count of one, that converts to
 * and from a small XML document. getXMLSetup walks the rows in order and emits each row's
 * restriction ID with its formatted value. setXMLSetup clears the list, parses the XML into
 * id/value maps, sizes the list to match, and loads each map into the row at the same index.
 * hasExactTime reports whether any row holds an exact hour of day.
 */
package se.obmevo.corbit.client.schedule;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.SchedulePartWhenRestrictionModel;
import se.obmevo.core.LUtil;
import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.StringUtil;

public class SchedulePartWhenPane extends DynamicRowList<SchedulePartWhenRow> {

    public SchedulePartWhenPane() {
        // The factory builds a fresh row whenever the list grows.
        super(view -> new SchedulePartWhenRow());
        setMinRowCount(1);
    }
    
    /**
     * Builds a schedulePartWhenSetup root holding one restrictionRow per row, with the row's
     * restriction ID and its formatted value. A row whose value fails to format causes an
     * IllegalStateException.
     */
    public String getXMLSetup() {
        
        StringBuffer        xml         = new StringBuffer();
        SchedulePartWhenRestrictionModel  restriction = null;
        String              strValue    = null;
        
        xml.append("<schedulePartWhenSetup>");
        for(SchedulePartWhenRow row : getItems()) {
            
            restriction = row.getRestriction();
            
            try {
                strValue = StringUtil.formatXML(restriction.getValue());
                
                // Each row becomes a line such as `<restrictionRow
                // id="hourOfDay"><value>…</value></restrictionRow>`. The ID is appended as it is,
                // while the value goes through formatXML.
                xml.append("\n\t<restrictionRow id=\"").append(restriction.getRestrictionID()).append("\">")
                    .append("<value>").append(strValue).append("</value>")
                    .append("</restrictionRow>");
            } catch (TransformerException e) {
                throw new IllegalStateException("Failed to format restriction value", e);
            }
            
            
            
        }
        xml.append("</schedulePartWhenSetup>");
        
        restriction = null;
        strValue    = null;
        return xml.toString();
    }
    
    public boolean hasExactTime() {
        
        // Returns on the first exact row; an empty list gives false.
        for(SchedulePartWhenRow row : getItems()) {
            if(row.hasExactTime()) {
                return true;
            }
        }
        
        return false;
    }
    
    public void setXMLSetup(String strXML) {
        
        SchedulePartWhenRow                       row         = null;
        SchedulePartWhenRestrictionModel                mod         = null;
        List<Map<String,String>>    vData       = null;
        String                      strID       = null;
        String                      strValue    = null;
        
        //Clear
        setRowCount(0);
        
        // Because the rows are cleared before parsing, a parse failure never leaves the previous
        // rows in place.
        try {
            
            vData = LUtil.parseRestrictionData(strXML);
            
            // All rows are created up front, so row iRow lines up with the iRow-th parsed map.
            setRowCount(vData.size());
            int iRow = 0;
            for(Map<String, String> mapRestriction : vData) {
                
                strID       = mapRestriction.get("id");
                strValue    = mapRestriction.get("value");
            
                mod = new SchedulePartWhenRestrictionModel();
                mod.setRestrictionID(strID);
                // The value string is turned back into an XML root element for the model.
                mod.setValue(StringUtil.getXMLRootElement(strValue));
                
                row = getItems().get(iRow);
                row.setRestriction(mod);
                
                ++iRow;
                
            }
            
            
        } catch (XPathExpressionException | IllegalArgumentException | IOException e) {
            // Parse errors are only printed; any rows filled before the failure stay as loaded.
            e.printStackTrace();
        }
        
    }
}
