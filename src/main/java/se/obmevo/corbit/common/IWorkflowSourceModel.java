package se.obmevo.corbit.common;

/**
 * A workflow source: scans on its schedule and hands what it detects to its listeners.
 */
public interface IWorkflowSourceModel extends IWComponentModel {
	public void addSourceListener(IWorkflowSourceListener listener);

	public ScheduleModel getSchedule();

	/**
	 * Returns whether the schedule scans automatically.
	 */
	public boolean isAutoFolderScan();

	public boolean isScanAtActivation();

	public boolean isScanning();

	public void removeSourceListener(IWorkflowSourceListener listener);

	public void setScanning(boolean fScan);

	public void setSchedule(ScheduleModel schedule);
}
