/*
 * Wraps one HandlingTransferModel as a row of workflow activity and derives the display values for
 * it. Name, size, status text and icon, processing time and its tooltip, and per-type timestamps
 * are all read from the current handler on each call, so none are cached. Row identity is the
 * workflow VCID plus the handler's object ID, which makes rows for the same object in the same
 * workflow equal even after setHandler swaps the handler. Each setHandler call, including the one
 * in the constructor, writes a new value into handlerChangeProperty, which observers can watch to
 * refresh the row.
 */
package se.obmevo.corbit.client.workflow;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.HandlingTransferModel;
import se.obmevo.core.APropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.TextUtil;

public class WorkflowActivityRow extends APropertyModel {

    private static final long serialVersionUID = 1L;
    private String mstrWorkflowVCID;
    private HandlingTransferModel mhandler;
    private LongProperty mpropHandlerChange;

    public WorkflowActivityRow(String strWorkflowVCID, HandlingTransferModel handler) {
        mstrWorkflowVCID = strWorkflowVCID;
        setHandler(handler);
    }

    @Override
    public boolean equals(Object o) {
        // Rows compare equal by the composite ID only, ignoring handler status and times. hashCode
        // uses the same string so the two stay consistent.
        if (o != null && o instanceof WorkflowActivityRow) {
            if (((WorkflowActivityRow) o).getID().equals(getID()) == true) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getID().hashCode();
    }

    /**
     * Built as VCID, a dash, then the object ID. For example, VCID "wf1" and object ID 42 give
     * "wf1-42".
     */
    public String getID() {
        return getWorkflowVCID() + "-" + getHandlingModel().getObjectID();
    }

    public HandlingTransferModel getHandlingModel() {
        return mhandler;
    }

    /**
     * Takes the first source present, in the order file name, FTP file name, email sender address,
     * then asset file name. It falls back to the handler's own name when none is set.
     */
    public String getObjectName() {
        String strName = getHandlingModel().getName();

        if (getHandlingModel().getFile() != null) {
            strName = getHandlingModel().getFile().getFileName();
        } else if (getHandlingModel().getFTPFile() != null) {
            strName = getHandlingModel().getFTPFile().getFileName();
        } else if (getHandlingModel().getEmail() != null) {
            strName = getHandlingModel().getEmail().getFromAddress();
        } else if (getHandlingModel().getAsset() != null) {
            strName = getHandlingModel().getAsset().getFileName();
        }

        return strName;
    }

    /**
     * File and FTP file lengths override the handler length. Email and asset sources force -1, and
     * any negative size gives an empty string. Otherwise convertFileSize's first two entries are
     * joined with a space, as number then unit.
     */
    public String getObjectSize() {
        long lSize = getHandlingModel().getLength();

        if (getHandlingModel().getFile() != null) {
            lSize = getHandlingModel().getFile().getLength();
        } else if (getHandlingModel().getFTPFile() != null) {
            lSize = getHandlingModel().getFTPFile().getLength();
        } else if (getHandlingModel().getEmail() != null) {
            lSize = -1;
        } else if (getHandlingModel().getAsset() != null) {
            lSize = -1;
        }

        String strSize = "";
        if (lSize >= 0) {
            String[] rgstr = LUtil.convertFileSize(lSize);
            strSize = rgstr[0] + " " + rgstr[1];
        }
        return strSize;
    }

    /**
     * Each status maps to a localized text, except MANUALLY_REMOVED and any unlisted value, which
     * return fixed marker strings.
     */
    public String getObjectStatus() {
        switch (getHandlingModel().getStatus()) {
            case HANDLED_ABRUPTED:
                return TextUtil.get("handledAbrupted");
            case HANDLED_FAILED:
                return TextUtil.get("handledError");
            case HANDLED_IGNORED:
                return TextUtil.get("handledIgnored");
            case HANDLED_OK:
                return TextUtil.get("handledOk");
            case HANDLING:
                return TextUtil.get("processing");
            case MANUALLY_REMOVED:
                return "-(2)-";
            case QUEUED:
                return TextUtil.get("queue");
            case SUSPENDED:
                return TextUtil.get("processingSuspended");
            default:
                return "-(3)-";
        }
    }

    public Node getObjectStatusGraphic() {
        return CorbitClientUtil.getObjectStatusGraphic(getHandlingModel().getStatus());
    }

    /**
     * An end time of zero or less is treated as not finished and shows nothing. Otherwise the
     * elapsed value is end minus start, so a start of 1000 and an end of 4500 pass 3500 to
     * getHumanTime.
     */
    public String getProcessingTime() {
        if (getHandlingModel().getHandlingEndTime() <= 0) {
            return "";
        }
        long lTime = (getHandlingModel().getHandlingEndTime() - getHandlingModel().getHandlingStartTime());
        return CorbitClientUtil.getHumanTime(lTime);
    }

    /**
     * Uses the same finished test as getProcessingTime and returns null, meaning no tooltip, while
     * handling is not finished. Otherwise it builds two lines with the start and end times
     * formatted as yyyy-MM-dd HH:mm:ss.
     */
    public Tooltip getProcessingTimeTooltip() {
        if (getHandlingModel().getHandlingEndTime() <= 0) {
            return null;
        }

        StringBuffer str = new StringBuffer();

        str.append(TextUtil.get("handlingEventHandingStarts"));
        str.append(": ");
        str.append(LUtil.getTime(getHandlingModel().getHandlingStartTime(), "yyyy-MM-dd HH:mm:ss"));
        str.append("\n");

        str.append(TextUtil.get("handlingEventHandingEnds"));
        str.append(": ");
        str.append(LUtil.getTime(getHandlingModel().getHandlingEndTime(), "yyyy-MM-dd HH:mm:ss"));
        return new Tooltip(str.toString());
    }

    /**
     * Picks the timestamp that matches the activity type. Detected time serves both QUEUE and any
     * type not listed in the switch.
     */
    public long getTime(WorkflowActivityType type) {
        switch (type) {
            case HANDLED:
                return getHandlingModel().getHandlingEndTime();

            case PROCESSING:
                return getHandlingModel().getHandlingStartTime();

            case QUEUE:
                return getHandlingModel().getDetectedTime();

            case SUSPENDED:
                return getHandlingModel().getSuspensionEndTime();
        }

        return getHandlingModel().getDetectedTime();
    }

    public String getWorkflowVCID() {
        return mstrWorkflowVCID;
    }

    /**
     * Created lazily. The value is a nanoTime stamp used only as a change marker, not as a time to
     * display.
     */
    public LongProperty handlerChangeProperty() {
        if (mpropHandlerChange == null) {
            mpropHandlerChange = new SimpleLongProperty(this, "Handler change");
        }
        return mpropHandlerChange;
    }

    public void setHandler(HandlingTransferModel handler) {
        mhandler = handler;
        // A new nanoTime normally differs on each call, so listeners fire even when the same
        // handler object is set again.
        handlerChangeProperty().set(System.nanoTime());
    }
}
