/*
 * Operations a server-side workflow source exposes to the server: scanning for items on behalf of
 * a live workflow, preparing before a scan, creating checksums, looking up files and items,
 * toggling activity, and starting or updating the handling of detected items.
 */
package se.obmevo.corbit.server;

import java.io.IOException;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.SourceDetectedItem;

public interface ServerSource {
	public String createChecksum(Object objFile, boolean fRemote);
	public void doScan(ServerLiveWorkflowModel workflowLive);
	public int getFolderFileCount(String strPath) throws IOException;
	public boolean hasFile(String compareFile);
	public boolean hasItem(IItemWrapper item);
	public boolean prepareSourceBeforeScan();
	public void resetDetectedItems();
	public void startHandle(SourceDetectedItem source);
	public void setActive(boolean f);
	public IItemWrapper updateItemForHandling(String strKey, IItemWrapper item);
} // interface ServerSource
