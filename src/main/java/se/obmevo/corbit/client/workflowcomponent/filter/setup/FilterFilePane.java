/*
 * Setup pane for file filters, registered for the class id "system.filter.file". It creates a
 * ClientFilterFileModel and gives every new restriction row twenty-two restriction types. These
 * cover file name, size and times, page count, image properties, PDF format and version, XMP and
 * IPTC metadata, and MP3 tags. The layout places both toggle switches as well as the list. The
 * base class therefore loads and saves the all-restrictions-must-match setting, the
 * handle-invisible setting and the restrictions for this pane.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.FilterRestrictionRow;
import se.obmevo.corbit.client.FilterRestrictionRowList;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.workflowcomponent.filter.ClientFilterFileModel;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneBucket;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneFileExists;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneFileName;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneFileSize;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneIPTC;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneImageColorspace;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneImageDimension;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneImageResolution;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneMP3Album;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneMP3Artist;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneMP3Comment;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneMP3Genre;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneMP3Title;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneMP3Track;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneMP3TrackCount;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneMP3Year;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneModificationTime;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPanePDFFormat;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPanePDFVersion;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPanePageCount;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneTimeFromDiscovery;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneXMP;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

public class FilterFilePane extends AFilterSetupPane
{
    @Override
    public AWorkflowFilterModel createModel()
    {
        // New models start as ClientFilterFileModel, so their type name is the localized file
        // filter text.
        return new ClientFilterFileModel();
    }

    @Override
    protected FilterRestrictionRowList createPaneRestrictionContent()
    {
        // The factory runs once for each new row, so every row gets its own fresh set of
        // restriction panes and no pane instance is shared between rows.
        return new FilterRestrictionRowList(this, list -> {
            List<FilterRestrictionSetup> lstRestriction = new ArrayList<>();
            // General file checks come first: name, bucket, size, modification time, time from
            // discovery and existence. Bucket, time-from-discovery and file-exists are also
            // offered by the email pane.
            lstRestriction.add(new RestrictionPaneFileName());
            lstRestriction.add(new RestrictionPaneBucket());
            lstRestriction.add(new RestrictionPaneFileSize());
            lstRestriction.add(new RestrictionPaneModificationTime());
            lstRestriction.add(new RestrictionPaneTimeFromDiscovery());
            lstRestriction.add(new RestrictionPaneFileExists());
            // Page count, image dimension, resolution and colorspace, then PDF format and version.
            lstRestriction.add(new RestrictionPanePageCount());
            lstRestriction.add(new RestrictionPaneImageDimension());
            lstRestriction.add(new RestrictionPaneImageResolution());
            lstRestriction.add(new RestrictionPaneImageColorspace());
            lstRestriction.add(new RestrictionPanePDFFormat());
            lstRestriction.add(new RestrictionPanePDFVersion());
            // Embedded metadata checks for XMP and IPTC.
            lstRestriction.add(new RestrictionPaneXMP());
            lstRestriction.add(new RestrictionPaneIPTC());
            // Eight MP3 tag checks: album, artist, comment, genre, title, track count, track and
            // year.
            lstRestriction.add(new RestrictionPaneMP3Album());
            lstRestriction.add(new RestrictionPaneMP3Artist());
            lstRestriction.add(new RestrictionPaneMP3Comment());
            lstRestriction.add(new RestrictionPaneMP3Genre());
            lstRestriction.add(new RestrictionPaneMP3Title());
            lstRestriction.add(new RestrictionPaneMP3TrackCount());
            lstRestriction.add(new RestrictionPaneMP3Track());
            lstRestriction.add(new RestrictionPaneMP3Year());
            // All twenty-two instances are handed to the single new row as one list.
            return new FilterRestrictionRow(lstRestriction);
        });
    }

    @Override
    protected void fillContent(Pane pnlContent)
    {
        pnlContent.getChildren().addAll(getNameAndDescription(),
                CommonFXUIUtil.createToggleContainer(getToggleAllFilters(), getClass().getName() + "main"),
                CommonFXUIUtil.createToggleContainer(getToggleHandleInvisible(), getClass().getName() + "main"),
                getPaneRestrictionContent());

        // Lets the restriction list take extra vertical space when the content pane is a VBox.
        VBox.setVgrow(getPaneRestrictionContent(), Priority.ALWAYS);
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        // Uses the same localized text that ClientFilterFileModel returns as its type name.
        return TextUtil.get("filterTypeFile");
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        // The only class id this pane handles.
        return Arrays.asList("system.filter.file");
    }
}
