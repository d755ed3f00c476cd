/*
 * Keeps the customized IPTC field definitions from the database in memory and rewrites the IPTC
 * application record of JPEG and TIFF images. saveIPTC copies the source to a temp file and reads
 * the source's existing entries. Depending on fIncludeOld and each edit's REPLACE option it keeps
 * or drops those entries, then merges every IPTCInsertModel edit into the collection. Whether a
 * field is repeatable comes from its customized definition when one exists, otherwise from the
 * library's entry metadata. The collection is written into the temp copy, which is staged next to
 * the destination and moved over it; close then releases the reader resources.
 */
package se.obmevo.corbit.server.manager;

import com.imagero.reader.IOParameterBlock;
import com.imagero.reader.ImageProcOptions;
import com.imagero.reader.iptc.IPTC;
import com.imagero.reader.iptc.IPTCEntry;
import com.imagero.reader.iptc.IPTCEntryCollection;
import com.imagero.reader.iptc.IPTC_Record;
import com.imagero.reader.iptc.IptcEntryMetaI;
import com.imagero.reader.jpeg.JpegFile;
import com.imagero.reader.tiff.TiffFile;
import com.imagero.reader.tiff.TiffUtils;
import com.imagero.reader.tools.IOUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FTFile;
import se.obmevo.IFileItem;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IPTCEditOption;
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.LFileUtil;

public class ServerCustomIPTCManager extends AServerManager<IPTCModel> {

	public ServerCustomIPTCManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "IPTC Manager");
	}

	/**
	 * Closes in a fixed order: the image input, the image file, the reader, and last the parameter
	 * block stream. Each step has its own try, so a failing close does not skip the ones after it.
	 * A null options skips the first three steps, and every exception is swallowed, so callers get
	 * no sign of failure.
	 */
	public static void close(IOParameterBlock iopb, ImageProcOptions options) {
		try {
			if (options != null && options.getImageFile() != null && options.getImageFile().getInput() != null) {
				options.getImageFile().getInput().close();
			}
		} catch (Exception e) {
		}
		try {
			if (options != null && options.getImageFile() != null) {
				options.getImageFile().close();
			}
		} catch (Exception e) {
		}
		try {
			if (options != null && options.getImageReader() != null) {
				options.getImageReader().close();
			}
		} catch (Exception e) {
		}
		try {
			IOUtils.closeStream(iopb);
		} catch (Exception e) {
		}
	}

	/**
	 * Linear search of the loaded models that returns the first one with a matching field number.
	 * It returns null when none matches, and saveIPTC then falls back to the library metadata.
	 */
	public IPTCModel getCustomizedIPTCWithField(int iField) {
		for (IPTCModel mod : getDataModels()) {
			if (mod.getField() == iField) {
				return mod;
			}
		}
		return null;
	}

	@Override
	protected String getManagerName() {
		return "custom-iptc";
	}

	@Override
	protected List<IPTCModel> loadFromBackend() throws IOException {
		return CorbitServer.getDBServer().getHandlerCustomizedIPTC().getItems(null, null, true);
	}

	@Override
	protected void removeFromBackend(IPTCModel mod, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		// Deletes by the model's VCID and passes along the acting user's VCID.
		CorbitServer.getDBServer().getHandlerCustomizedIPTC().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected void saveToBackend(IPTCModel mod, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerCustomizedIPTC().saveItem(mod, strUserVCID);
	}

	/**
	 * Returns true only after the destination has been replaced, and IO failures propagate.
	 * strEncoding decodes existing values for the log and encodes the new ones. The temp files are
	 * deleted on both success and failure.
	 */
	public boolean saveIPTC(IFileItem fileSource, IFileItem fileDestination, List<IPTCInsertModel> lstEdit,
			String strEncoding, boolean fIncludeOld, HandlingModel handler) throws IOException {
		boolean fSuccess = false;

		IOParameterBlock iopb = null;
		IOParameterBlock iopb2 = null;
		ImageProcOptions options = null;
		IPTCEntryCollection collection = null;
		IPTCEntry[][] rgrgentry = null;
		IptcEntryMetaI iptcEntryMeta = null;
		IPTCModel custom = null;
		String strTmp = null;
		String strTmp2 = null;
		IFileItem fileDestTmp = null;
		IFileItem fileDestXMPTmp = null;
		boolean fHasZero = false;
		List<IPTCEntry> vmetaTmp = null;
		// A random number below 10000 is prefixed to the source name, e.g. 4821-photo.jpg.
		String strTmpName = (int) (Math.random() * 10000) + "-" + fileSource.getFileName();
		String[] rgstrTmp = null;

		IPTC iptc = new IPTC();
		TiffUtils tiff = new TiffUtils();

		if (handler != null) {
			handler.log(Level.FINER,
					new StringBuilder().append("IPTC for <b>").append(fileSource).append("</b> &rarr; <b>")
							.append(fileDestination).append("</b>").toString());
		}
		// The edited image is written to this temp copy, never to the source. A copy failure is
		// logged and rethrown.
		try {
			fileDestTmp = new FTFile(LUtil.createTempFile("C-IPTC-", strTmpName));
			if (handler != null) {
				handler.log(Level.FINE, new StringBuilder().append("Copying source to temp file <b>")
						.append(fileDestTmp).append("</b>").toString());
			}
			LFileUtil.copy(fileSource, fileDestTmp, false, false, null);
		} catch (IOException e) {
			if (handler != null) {
				handler.log(Level.SEVERE, "Could not create temp file", e);
			}
			if (fileDestTmp != null) {
				fileDestTmp.deleteFile();
			}
			throw e;
		}

		try {

			// Reads from the source but sets the temp copy as destination, so the insertIPTC calls
			// below write into fileDestTmp and never into the source.
			iopb = new IOParameterBlock(fileSource.getLocalFile());
			iopb.setDestination(fileDestTmp.getLocalFile());
			options = new ImageProcOptions(iopb);

			collection = iptc.getIPTC(options);
			// An image without IPTC gives an empty collection, so every edit is then added as a
			// new entry.
			if (collection == null) {
				collection = new IPTCEntryCollection();
			}
			// Snapshot of the application-record entries. Later removals change the collection but
			// not this array, so the merge loop below still matches fields whose old entries this
			// pass removed.
			rgrgentry = collection.getEntries(IPTC_Record.APPLICATION);
			if (handler != null) {
				handler.log(Level.FINER, "Current IPTC entry count: ",
						rgrgentry == null ? "none" : rgrgentry.length + "");
			}

			for (int i = 0, iLen = rgrgentry == null ? 0 : rgrgentry.length; i < iLen; i++) {
				for (int j = 0; j < rgrgentry[i].length; j++) {
					iptcEntryMeta = rgrgentry[i][j].getEntryMeta();
					int iField = iptcEntryMeta.getDataset();

					if (iField == 0) {
						fHasZero = true;
					}
					// Old values are kept here unless some edit for the same dataset uses REPLACE,
					// and only those entries are removed. Kept entries are logged with just their
					// first 50 characters.
					if (fIncludeOld) {
						boolean fAdd = true;
						for (IPTCInsertModel edit : lstEdit) {
							if (edit.getIPTCField() == iField && edit.getEditOption() == IPTCEditOption.REPLACE) {
								fAdd = false;
								break;
							}
						}
						if (!fAdd) {
							if (handler != null) {
								handler.log(Level.FINER, "Removes old value (due to replace): ", iField, ": '",
										LUtil.string2safeXMLLog(
												new String(rgrgentry[i][j].getData(), strEncoding)),
										"'");
							}

							collection.removeEntry(rgrgentry[i][j]);
						} else {

							strTmp2 = new String(rgrgentry[i][j].getData(), strEncoding);
							if (handler != null) {
								handler.log(Level.FINER, "Keeps old value: ", iField, " [name: ",
										rgrgentry[i][j].getEntryMeta().getName(), ", repeat count: ",
										rgrgentry[i][j].getEntryMeta().getRepeatCount(), ", max size: ",
										rgrgentry[i][j].getEntryMeta().getMaxSize(), ", repeatable: ",
										rgrgentry[i][j].getEntryMeta().isRepeatable(), "]: '",
										LUtil.string2safeXMLLog(
												strTmp2.substring(0, Math.min(50, strTmp2.length()))),
										"'");
							}
						}

					} else {
						// When old values are not kept, every existing application entry is
						// removed.
						if (handler != null) {
							handler.log(Level.FINER, "Removes old value (due to not include old): ", iField,
									": '",
									LUtil.string2safeXMLLog(
											new String(rgrgentry[i][j].getData(), strEncoding)),
									"'");
						}

						collection.removeEntry(rgrgentry[i][j]);
					}
				}
			}

			if (handler != null) {
				handler.log(Level.FINER, "Adds new entries: #", lstEdit == null ? "0" : lstEdit.size() + "");
			}
			for (IPTCInsertModel edit : lstEdit) {
				int iField = edit.getIPTCField();

				if (edit.getIPTCField() == 0) {
					fHasZero = true;
				}
				strTmp = edit.getValue();
				// A customized definition takes precedence. A custom model with repeat count 2 or
				// more makes the field repeatable whatever the library metadata says.
				custom = getCustomizedIPTCWithField(iField);
				boolean fRepeatable = custom != null ? custom.getRepeatCount() > 1
						: IPTC.getEntryMeta(IPTC_Record.APPLICATION, iField).isRepeatable();

				// fAdd stays true when the source had no entry for this dataset. The value is then
				// added once after the loop, exactly as written and without being split on commas.
				boolean fAdd = true;
				for (int iRecord = 0, iLenRecord = rgrgentry == null ? 0
						: rgrgentry.length; fAdd && iRecord < iLenRecord; iRecord++) {
					for (int p = 0; p < rgrgentry[iRecord].length; p++) {
						iptcEntryMeta = rgrgentry[iRecord][p].getEntryMeta();
						if (iField == iptcEntryMeta.getDataset()) {

							if (fRepeatable) {
								// Repeatable values are comma separated, and each part becomes its
								// own entry: 'a,b' gives entries 'a' and 'b'. Spaces are not
								// trimmed, so 'a, b' gives 'a' and ' b'.
								rgstrTmp = strTmp.split(",");
								switch (edit.getEditOption()) {
									// REPLACE and APPEND both add the parts after whatever is left
									// in the collection. For REPLACE the old entries of this
									// dataset were already dropped by the first pass.
									case REPLACE:
										for (int i = 0, iLen = rgstrTmp == null ? 0
												: rgstrTmp.length; i < iLen; i++) {
											if (handler != null) {
												handler.log(Level.FINER, "Inserts new value: ", iField,
														": '", LUtil.string2safeXMLLog(rgstrTmp[i]), "'");
											}

											collection.addEntry(
													IPTC.getEntryMeta(IPTC_Record.APPLICATION, iField),
													rgstrTmp[i].getBytes(strEncoding));
										}
										break;
									case APPEND:
										for (int i = 0, iLen = rgstrTmp == null ? 0
												: rgstrTmp.length; i < iLen; i++) {
											if (handler != null) {
												handler.log(Level.FINER, "Appends repetetive value: ",
														iField, ": '",
														LUtil.string2safeXMLLog(
																new String(rgstrTmp[i].getBytes(strEncoding))),
														"'");
											}

											collection.addEntry(
													IPTC.getEntryMeta(IPTC_Record.APPLICATION, iField),
													rgstrTmp[i].getBytes(strEncoding));
										}
										break;
									// Moves this dataset's old entries behind the new ones. All of
									// them are removed, the new parts are added, and then the
									// saved old data is re-added. For example, old 'x' with edit
									// 'a,b' is added as a, b, x. The old data survives only when
									// fIncludeOld is set.
									case PRECEDE:
										// first we need to save all old values
										vmetaTmp = new ArrayList<>();
										for (int iElement = 0, iElementLen = rgrgentry == null ? 0
												: rgrgentry.length; iElement < iElementLen; iElement++) {
											for (int q = 0, qLen = rgrgentry[iElement].length; q < qLen; q++) {
												if (iField == rgrgentry[iElement][q].getEntryMeta()
														.getDataset()) {
													if (fIncludeOld) {
														vmetaTmp.add(rgrgentry[iElement][q]);
													}
													collection.removeEntry(rgrgentry[iElement][q]);
												}
											}
										}

										// now insert the new values
										for (int i = 0, iLen = rgstrTmp == null ? 0
												: rgstrTmp.length; i < iLen; i++) {
											if (handler != null) {
												handler.log(Level.FINER, "Precedes repetetive value: ",
														iField, ": '", LUtil.string2safeXMLLog(rgstrTmp[i]),
														"'");
											}

											collection.addEntry(
													IPTC.getEntryMeta(IPTC_Record.APPLICATION, iField),
													rgstrTmp[i].getBytes(strEncoding));
										}

										// now re-insert the old ones
										for (int i = 0, iLen = vmetaTmp.size(); i < iLen; i++) {
											if (handler != null) {
												handler.log(Level.FINER, "Adding repetetive value: ",
														iField, ": '",
														LUtil.string2safeXMLLog(
																new String(vmetaTmp.get(i).getData(),
																		strEncoding)),
														"'");
											}

											collection.addEntry(
													IPTC.getEntryMeta(IPTC_Record.APPLICATION, iField),
													vmetaTmp.get(i).getData());
										}
										break;
								}
							} else {
								// For a non-repeatable field, the old and new text merge into a
								// single entry. When fIncludeOld is false the old text counts as
								// empty.
								strTmp2 = fIncludeOld ? new String(rgrgentry[iRecord][p].getData(), strEncoding) : "";
								switch (edit.getEditOption()) {
									case REPLACE:
										// do nothing
										break;
									// For example, old 'Stockholm' with edit 'Sweden' gives
									// 'Stockholm Sweden' here and 'Sweden Stockholm' under
									// PRECEDE. The joining space is left out when the old text is
									// empty.
									case APPEND:
										strTmp = strTmp2 + (strTmp2.length() > 0 ? " " : "") + strTmp;
										break;
									case PRECEDE:
										strTmp = strTmp + (strTmp2.length() > 0 ? " " : "") + strTmp2;
										break;
								}

								// The old entry is removed and the merged value is added in its
								// place, so the field ends up with one entry.
								collection.removeEntry(rgrgentry[iRecord][p]);
								if (handler != null) {
									handler.log(Level.FINER, "Inserts new value: ", iField, ": '",
											LUtil.string2safeXMLLog(strTmp), "'");
								}

								collection.addEntry(IPTC.getEntryMeta(IPTC_Record.APPLICATION, iField),
										strTmp.getBytes(strEncoding));
							}
							// Only the first matching old entry is handled. The break leaves this
							// record and fAdd stops the outer loop, so repeatable parts are added
							// once rather than once per old entry.
							fAdd = false;
							break;
						}
					}
				} // end: rgrgentry for loop

				if (fAdd) {
					if (handler != null) {
						handler.log(Level.FINER, "Adds new value: ", iField, ": '",
								LUtil.string2safeXMLLog(strTmp), "'");
					}

					collection.addEntry(IPTC.getEntryMeta(IPTC_Record.APPLICATION, iField),
							strTmp.getBytes(strEncoding));
				}
			}
			// The insert targets iopb's destination, the temp copy. For an image that is neither
			// TIFF nor JPEG nothing is inserted, and the copy is still moved to the destination
			// unchanged.
			if (options.getImageFile() instanceof TiffFile) {
				tiff.insertIPTC(collection, (TiffFile) options.getImageFile(), 0, iopb);
			} else if (options.getImageFile() instanceof JpegFile) {
				iptc.insertIPTC(collection, iopb);
			}
			// now we have a file with new IPTC data, copied beside the destination first so that
			// an existing destination is deleted only once the new file is complete there
			fileDestXMPTmp = fileDestination.copyWithFileName("." + fileDestination.getFileName() + ".tmp");
			LFileUtil.copy(fileDestTmp, fileDestXMPTmp, false, false, null);
			if (fileDestination != null && fileDestination.fileExists()) {
				if (handler != null) {
					handler.log(Level.FINER, "Deletes destination file since it already exists: " + fileDestination);
				}
				fileDestination.deleteFile();
			}

			if (handler != null) {
				handler.log(Level.FINE, "Moves temp file ", fileDestXMPTmp, " to destination: ", fileDestination);
			}
			LFileUtil.move(fileDestXMPTmp, fileDestination, false, null);
			// Set only once the move to the destination completes. Exceptions propagate after the
			// finally block runs.
			fSuccess = true;
			if (handler != null) {
				handler.log(Level.FINE, "IPTC saved");
			}
		} finally {
			// Closing errors are swallowed so that the temp files below are still deleted.
			try {
				close(iopb, options);
			} catch (Exception e) {
			}
			try {
				close(iopb2, null);
			} catch (Exception e) {
			}
			if (fileDestTmp != null) {
				fileDestTmp.deleteFile();
			}
			if (fileDestXMPTmp != null) {
				fileDestXMPTmp.deleteFile();
			}
		}
		iopb = null;
		iopb2 = null;
		options = null;
		collection = null;
		rgrgentry = null;
		iptcEntryMeta = null;
		custom = null;
		strTmp = null;
		strTmp2 = null;
		fileDestTmp = null;
		fileDestXMPTmp = null;
		vmetaTmp = null;
		rgstrTmp = null;
		iptc = null;
		tiff = null;
		return fSuccess;
	}
}
