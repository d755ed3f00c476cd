package se.obmevo.corbit.common.wcomponent.action;

import java.io.IOException;
import java.util.logging.Level;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.util.StringUtil;

/**
 * For each action: splits its input value (macros rendered) at the delimiter and runs its sub map
 * once per part, the part kept in the iterator bucket.
 */
public class ActionForEachModel extends AWorkflowActionModel implements WorkflowMapHolder {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_DELIMITER = "delimiter";
	public static final String P_INPUT_VALUE = "inputValue";
	public static final String P_ITERATOR_BUCKET = "iteratorBucket";
	public static final String P_WORKFLOW_MAP = "xml-workflowMap";

	// Transient, temporary member variables

	private transient WorkflowMapModel mmap;
	private transient boolean mfWritingMap;

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_FOR_EACH;
	}

	public String getDelimiter() {
		return getModelProperty(P_DELIMITER, "");
	}

	public String getInputValue() {
		return getModelProperty(P_INPUT_VALUE, "");
	}

	public String getIteratorBucket() {
		return getModelProperty(P_ITERATOR_BUCKET, "");
	}

	/**
	 * The sub map, read from the stored map XML on first use (an empty map when there is none).
	 */
	@Override
	public synchronized WorkflowMapModel getWorkflowMap() {
		if (mmap == null) {
			WorkflowMapModel map = new WorkflowMapModel();
			String strXML = getModelProperty(P_WORKFLOW_MAP, "");
			if (!strXML.isEmpty()) {
				try {
					map.setXML(StringUtil.getXMLRootElement(strXML));
				} catch (IOException e) {
					log(Level.SEVERE, "Could not read the workflow map of " + getName(), e);
					return map;
				}
			}
			mmap = map;
		}
		return mmap;
	}

	/**
	 * A new stored map XML (set from outside, e.g. by setXML) replaces the map read before.
	 */
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		if (P_WORKFLOW_MAP.equals(strKey) && !mfWritingMap) mmap = null;
	}

	public void setDelimiter(String str) {
		setModelProperty(P_DELIMITER, str, false);
	}

	public void setInputValue(String str) {
		setModelProperty(P_INPUT_VALUE, str, false);
	}

	public void setIteratorBucket(String str) {
		setModelProperty(P_ITERATOR_BUCKET, str, false);
	}

	public synchronized void setWorkflowMap(WorkflowMapModel map) {
		mmap = map;
		writeMap();
	}

	/**
	 * The current map is written into the stored map XML first.
	 */
	@Override
	public Element toXML() throws IOException {
		writeMap();
		return super.toXML();
	}

	private synchronized void writeMap() {
		if (mmap == null) return;
		mfWritingMap = true;
		try {
			setModelProperty(P_WORKFLOW_MAP, mmap.toXML(), true);
		} catch (Exception e) {
			log(Level.SEVERE, "Could not store the workflow map of " + getName(), e);
		} finally {
			mfWritingMap = false;
		}
	}
}
