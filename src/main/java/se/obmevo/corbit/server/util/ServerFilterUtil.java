/*
 * Decides whether an item passes a workflow filter by running the filter's configured restrictions
 * against it. init registers the restriction implementations in an observable list. filter then
 * looks each configured restriction up by ID with getRestriction and combines the results with AND
 * or OR, as the filter model specifies, stopping early once the outcome is settled. IDs with an
 * mp3string. or mp3int. prefix resolve to the shared restriction registered under the bare prefix.
 */
package se.obmevo.corbit.server.util;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.server.ServerFilterRestriction;
import se.obmevo.corbit.server.filterrestriction.AllowAllRestriction;
import se.obmevo.corbit.server.filterrestriction.BucketRestriction;
import se.obmevo.corbit.server.filterrestriction.ColorspaceRestriction;
import se.obmevo.corbit.server.filterrestriction.EmailAttachmentCountRestriction;
import se.obmevo.corbit.server.filterrestriction.EmailAttachmentNameRestriction;
import se.obmevo.corbit.server.filterrestriction.EmailBodyRestriction;
import se.obmevo.corbit.server.filterrestriction.EmailReceiverRestriction;
import se.obmevo.corbit.server.filterrestriction.EmailSenderRestriction;
import se.obmevo.corbit.server.filterrestriction.EmailSentRestriction;
import se.obmevo.corbit.server.filterrestriction.EmailSubjectRestriction;
import se.obmevo.corbit.server.filterrestriction.FileExistsRestriction;
import se.obmevo.corbit.server.filterrestriction.FileNameRestriction;
import se.obmevo.corbit.server.filterrestriction.FileSizeRestriction;
import se.obmevo.corbit.server.filterrestriction.FolderNameRestriction;
import se.obmevo.corbit.server.filterrestriction.FolderSizeRestriction;
import se.obmevo.corbit.server.filterrestriction.IPTCRestriction;
import se.obmevo.corbit.server.filterrestriction.ImageDimensionRestriction;
import se.obmevo.corbit.server.filterrestriction.ImageResolutionRestriction;
import se.obmevo.corbit.server.filterrestriction.MP3IntRestriction;
import se.obmevo.corbit.server.filterrestriction.MP3StringRestriction;
import se.obmevo.corbit.server.filterrestriction.ModificationTimeRestriction;
import se.obmevo.corbit.server.filterrestriction.PDFFormatRestriction;
import se.obmevo.corbit.server.filterrestriction.PDFVersionRestriction;
import se.obmevo.corbit.server.filterrestriction.PageCountRestriction;
import se.obmevo.corbit.server.filterrestriction.TimeFromDiscoveryRestriction;
import se.obmevo.corbit.server.filterrestriction.XMPRestriction;

public class ServerFilterUtil
{

    private ObservableList<ServerFilterRestriction> mlstRestriction;

    public boolean filter(AWorkflowFilterModel mod, HandlingModel handler, IItemWrapper item, TemporaryLogger logger) throws WorkflowRuntimeException
    {
        return filterRestrictions(mod, handler, item, logger);
    }

    private boolean filterRestrictions(AWorkflowFilterModel mod, HandlingModel handler, IItemWrapper item, TemporaryLogger logger) throws WorkflowRuntimeException
    {
        boolean fPass = true;
        int iRestrictionIndex = 0;
        ServerFilterRestriction restrictionImpl = null;

        logger
                .log(new StringBuilder("General restriction check; ").append(mod.getRestrictions().size()).append(" restrictions to check. ")
                        .append(mod.isAllRestrictionsMustMatch() ? "All restrictions must match" : "Enough with one match of the restrictions").toString());
        // With no restrictions the filter passes. Otherwise the start value is replaced by the
        // first result, so the AND/OR fold has a proper seed.
        fPass = mod.getRestrictions().size() == 0;
        for (FilterRestrictionModel restriction : mod.getRestrictions())
        {
            restrictionImpl = getRestriction(restriction.getRestrictionID());
            logger.log(new StringBuilder("<b>Restriction ").append(restrictionImpl == null ? "-null-" : restrictionImpl.getRestrictionID()).append("</b>").toString());
            // A restriction ID with no registered implementation counts as passed and is logged as
            // -null-.
            boolean fTmp = restrictionImpl == null ? true : restrictionImpl.filter(handler, item, restriction, logger);
            // Example with all-must-match and results true then false: fPass becomes true, then
            // true && false = false, and the loop stops. With any-match and results false then
            // true: false, then false || true = true, and the loop stops.
            fPass = iRestrictionIndex == 0 ? fTmp : mod.isAllRestrictionsMustMatch() ? (fPass && fTmp) : (fPass || fTmp);
            iRestrictionIndex ++ ;
            // Once AND mode hits false, or OR mode hits true, later restrictions cannot change the
            // result, so they are not evaluated.
            if (mod.isAllRestrictionsMustMatch() && !fPass)
            {
                logger.log("One restriction failed and all must pass, no need to check further");
                break;
            }
            else if (mod.isAllRestrictionsMustMatch() == false && fPass)
            {
                logger.log("One restriction passed and one is enough, no need to check further");
                break;
            }
        }
        logger.log(new StringBuilder("Final result from general restriction check: ").append(fPass).toString());

        return fPass;
    }

    public ServerFilterRestriction getRestriction(String strID)
    {
        // An exact ID match wins. Only when none is found are the prefixed ID families tried.
        for (ServerFilterRestriction restriction : getRestrictions())
        {
            if (strID.equals(restriction.getRestrictionID()) == true)
                return restriction;
        }

        // Example: mp3string.artist has no exact entry, so the restriction registered with ID
        // mp3string handles it; mp3int.year goes to the one with ID mp3int in the same way. Any
        // other unknown ID returns null.
        if (strID.startsWith("mp3string.") == true)
        {
            for (ServerFilterRestriction restriction : getRestrictions())
            {
                if ("mp3string".equals(restriction.getRestrictionID()) == true)
                    return restriction;
            }
        }

        if (strID.startsWith("mp3int.") == true)
        {
            for (ServerFilterRestriction restriction : getRestrictions())
            {
                if ("mp3int".equals(restriction.getRestrictionID()) == true)
                    return restriction;
            }
        }
        return null;
    }

    public ObservableList<ServerFilterRestriction> getRestrictions()
    {
        if (mlstRestriction == null)
            mlstRestriction = FXCollections.<ServerFilterRestriction> observableArrayList();

        return mlstRestriction;
    }

    public void init()
    {
        // Registers 26 implementations. Calling init again without uninit adds each one a second
        // time, and lookups return the first match.
        registerRestriction(new AllowAllRestriction());
        registerRestriction(new BucketRestriction());
        registerRestriction(new ColorspaceRestriction());
        registerRestriction(new EmailAttachmentCountRestriction());
        registerRestriction(new EmailAttachmentNameRestriction());
        registerRestriction(new EmailBodyRestriction());
        registerRestriction(new EmailReceiverRestriction());
        registerRestriction(new EmailSenderRestriction());
        registerRestriction(new EmailSentRestriction());
        registerRestriction(new EmailSubjectRestriction());
        registerRestriction(new FileExistsRestriction());
        registerRestriction(new FileNameRestriction());
        registerRestriction(new FileSizeRestriction());
        registerRestriction(new FolderNameRestriction());
        registerRestriction(new FolderSizeRestriction());
        registerRestriction(new ImageDimensionRestriction());
        registerRestriction(new ImageResolutionRestriction());
        registerRestriction(new IPTCRestriction());
        registerRestriction(new ModificationTimeRestriction());
        registerRestriction(new MP3IntRestriction());
        registerRestriction(new MP3StringRestriction());
        registerRestriction(new PageCountRestriction());
        registerRestriction(new PDFFormatRestriction());
        registerRestriction(new PDFVersionRestriction());
        registerRestriction(new TimeFromDiscoveryRestriction());
        registerRestriction(new XMPRestriction());
    }

    private void registerRestriction(ServerFilterRestriction restriction)
    {
        getRestrictions().add(restriction);
    }

    public void uninit()
    {
        // Empties the list that getRestriction searches, so every restriction ID resolves to null
        // until init runs again.
        getRestrictions().clear();
    }

}
