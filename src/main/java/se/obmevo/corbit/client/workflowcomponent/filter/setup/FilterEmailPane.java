/*
 * Setup pane for email filters, registered for the class id "system.filter.email". It creates a
 * ClientFilterEmailModel and gives every new restriction row ten email-oriented restriction types.
 * The layout holds the name and description block, the all-restrictions-must-match toggle and the
 * restriction list. This pane does not place the handle-invisible toggle, and while that toggle
 * stays unbuilt the base class skips it when loading and saving.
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
import se.obmevo.corbit.client.workflowcomponent.filter.ClientFilterEmailModel;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneAttachmentCount;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneAttachmentName;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneBucket;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneEmailBody;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneEmailSender;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneEmailSent;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneEmailSubject;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneEmailTo;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneFileExists;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneTimeFromDiscovery;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

public class FilterEmailPane extends AFilterSetupPane
{
    @Override
    public AWorkflowFilterModel createModel()
    {
        return new ClientFilterEmailModel();
    }

    @Override
    protected FilterRestrictionRowList createPaneRestrictionContent()
    {
        // The factory runs once for each new row, so every row gets its own fresh restriction pane
        // instances and no instance is shared between rows.
        return new FilterRestrictionRowList(this, list -> {
            List<FilterRestrictionSetup> lstRestriction = new ArrayList<>();
            // Attachment, sender, recipient, subject, body and sent-time checks come first. They
            // are followed by the bucket, time-from-discovery and file-exists types, which the
            // file filter pane also offers.
            lstRestriction.add(new RestrictionPaneAttachmentName());
            lstRestriction.add(new RestrictionPaneAttachmentCount());
            lstRestriction.add(new RestrictionPaneEmailSender());
            lstRestriction.add(new RestrictionPaneEmailTo());
            lstRestriction.add(new RestrictionPaneEmailSubject());
            lstRestriction.add(new RestrictionPaneEmailBody());
            lstRestriction.add(new RestrictionPaneEmailSent());
            lstRestriction.add(new RestrictionPaneTimeFromDiscovery());
            lstRestriction.add(new RestrictionPaneBucket());
            lstRestriction.add(new RestrictionPaneFileExists());
            return new FilterRestrictionRow(lstRestriction);
        });
    }

    @Override
    protected void fillContent(Pane pnlContent)
    {
        pnlContent.getChildren().addAll(getNameAndDescription(),
                CommonFXUIUtil.createToggleContainer(getToggleAllFilters(), getClass().getName() + "main"),
                getPaneRestrictionContent());

        // Lets the restriction list take extra vertical space when the content pane is a VBox.
        VBox.setVgrow(getPaneRestrictionContent(), Priority.ALWAYS);
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        // Uses the same localized text that ClientFilterEmailModel returns as its type name.
        return TextUtil.get("filterTypeEmail");
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        // The only class id this pane handles.
        return Arrays.asList("system.filter.email");
    }
}
