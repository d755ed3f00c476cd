/*
 * Shows one setup pane for each recognised external tool, stacked in a vertical container. The
 * constructor registers a manager listener, then walks every tool the manager holds and creates a
 * pane for each known tool ID, keyed by that ID in a map. When the manager reports a setup, status
 * or version change for a tool whose ID is in the map, that tool is passed to its pane again
 * through setTool. Usage changes and tools with unknown IDs are ignored.
 */
package se.obmevo.corbit.client.integration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.external.ExternalToolManagerListener;
import se.obmevo.external.IExternalTool;
import se.obmevo.fx.NavigatorContent;

public class IntegrationPane extends StackPane implements NavigatorContent
{
    public IntegrationPane()
    {
        // Style class hook for the stylesheet.
        getStyleClass().add("integration-container");
        
        getChildren().add(getPaneToolContainer());
        
        // The listener is registered before any pane exists. Events for a tool whose pane is not
        // yet mapped fall through the containsKey checks and are dropped.
        CorbitClientUtil.getExternalToolManager().addExternalToolManagerListener(new ExternalToolManagerListener()
        {
            @Override
            public void externalToolSetupChanged(IExternalTool tool)
            {
                // The reporting tool object is handed to its pane. Tools that have no pane are
                // skipped.
                if (mmapToolSetup.containsKey(tool.getExternalToolID()))
                    mmapToolSetup.get(tool.getExternalToolID()).setTool(tool);
            }
            
            @Override
            public void externalToolStatusChanged(IExternalTool tool)
            {
                if (mmapToolSetup.containsKey(tool.getExternalToolID()))
                    mmapToolSetup.get(tool.getExternalToolID()).setTool(tool);
            }
            
            @Override
            public void externalToolVersionChanged(IExternalTool tool)
            {
                if (mmapToolSetup.containsKey(tool.getExternalToolID()))
                    mmapToolSetup.get(tool.getExternalToolID()).setTool(tool);
            }
            
            public void externalToolUsageChanged(List<String> rgstrUsedToolIDs)
            {
            }
            
        });
        /*
         * Add all tool UIs
         */
        int iIndex = 0;
        // The SortedList is built without a comparator, so it keeps the manager's order. iIndex
        // advances for every tool, even one that gets no pane.
        for (IExternalTool tool : new SortedList<IExternalTool>(FXCollections.observableArrayList(CorbitClientUtil.getExternalToolManager().getAllExternalTools())))
            addUIForTool(tool, iIndex++);
        
    }
    
    private void addUIForTool(IExternalTool tool, int iIndex)
    {
        AExternalToolSetupPane<?> pnlSetup = null;
        // IDs must match these strings exactly. For any other ID pnlSetup stays null and no pane
        // is added, though the caller has still used up an index. For example, IDs exiftool, x,
        // ffmpeg get indexes 0, 1, 2: exiftool goes in at 0, and ffmpeg's 2 is capped to the child
        // count 1, so it lands right after exiftool.
        switch (tool.getExternalToolID())
        {
            case "exiftool":
                pnlSetup = new ExifToolSetupPane();
                break;
            case "imagemagick":
                pnlSetup = new ImageMagickSetupPane();
                break;
            case "callas-pdftoolbox":
                pnlSetup = new CallasPDFToolboxSetupPane();
                break;
            case "ffmpeg":
                pnlSetup = new FFmpegSetupPane();
                break;
            default:
                break;
        }
        if (pnlSetup != null)
        {
            // A second tool with the same ID would replace the map entry, while the first pane
            // stays in the container.
            mmapToolSetup.put(tool.getExternalToolID(), pnlSetup);
            pnlSetup.setTool(tool);
            // iIndex is counted over all tools in the loop, so the insertion position in the
            // container is capped at the current child count.
            getPaneToolContainer().getChildren().add(Math.min(iIndex, getPaneToolContainer().getChildren().size()), pnlSetup);
        }
    }
    
    public Node getControllerNode()
    {
        // This content supplies no controller node.
        return null;
    }
    
    /**
     * Created on first use, which is the constructor's getChildren call.
     */
    private VBox getPaneToolContainer()
    {
        if (mpnlToolContainer == null)
        {
            mpnlToolContainer = new VBox();
            mpnlToolContainer.getStyleClass().add("integration-list-container");
        }
        return mpnlToolContainer;
    }
    
    /**
     * Field initialisers run before the constructor body, so the map exists before the constructor
     * fills it and the listener reads it.
     */
    private Map<String, AExternalToolSetupPane<?>> mmapToolSetup = new HashMap<>();
    private VBox mpnlToolContainer;
}
