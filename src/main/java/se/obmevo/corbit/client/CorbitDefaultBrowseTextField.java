/*
 * Text field for a file or folder path, filled from a browse dialog, by dropping files on it, or
 * by typing. One flag picks file or folder mode, and that mode decides both which dialog opens and
 * which dropped entries are accepted. On each text change a clear button is shown or hidden, and
 * the tooltip shows the full text, prefixed with the prompt.
 */
package se.obmevo.corbit.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import se.obmevo.fx.util.FXFileUtil;

public class CorbitDefaultBrowseTextField extends CorbitDefaultTextField {

	private BooleanProperty	mpropBrowseForFile;
	private StringProperty	mpropBrowseTitle;
	private Label			mlblClear;

	public CorbitDefaultBrowseTextField(String strBrowseTitle) {
		Label lblBrowse = createButton("browse", (evt) -> {
			browse();
		}, false);
		lblBrowse.setOpacity(1);
		getPaneButton().getChildren().add(lblBrowse);
		getPaneButton().getChildren().add(getClearButton());
		// Accept
		setOnDragOver(evt -> {
			// The drag is accepted only when at least one dropped entry fits the current mode.
			if (evt.getDragboard().hasFiles()) {
				List<File> lstAcceptedFiles = getAcceptedFiles(evt.getDragboard());
				if (!lstAcceptedFiles.isEmpty()) {
					evt.acceptTransferModes(TransferMode.ANY);
				}
			}
			evt.consume();
		});
		// Consume drop
		setOnDragDropped(evt -> {
			if (evt.getDragboard().hasFiles()) {
				List<File> lstAcceptedFiles = getAcceptedFiles(evt.getDragboard());
				if (!lstAcceptedFiles.isEmpty()) {
					// Only the first accepted entry is used; e.g. in folder mode, dropping a file
					// and then two folders sets the text to the first folder's path.
					setText(lstAcceptedFiles.get(0).getPath());
					evt.setDropCompleted(true);
				}
			}
			evt.consume();
		});
		browseTitleProperty().set(strBrowseTitle);
	}

	public void browse() {
		if (fileBrowseProperty().get()) {
			// Needs the field to be in a scene, since the dialog's owner window comes from it.
			FXFileUtil.browseOpenFile(getScene().getWindow(), browseTitleProperty().get(), this);
		} else {
			FXFileUtil.browseForFolder(getScene().getWindow(), browseTitleProperty().get(), this);
		}
	}

	public StringProperty browseTitleProperty() {
		if (mpropBrowseTitle == null) {
			mpropBrowseTitle = new SimpleStringProperty(this, "Browse title");
		}
		return mpropBrowseTitle;
	}

	public BooleanProperty fileBrowseProperty() {
		if (mpropBrowseForFile == null) {
			// Defaults to false, which means folder mode.
			mpropBrowseForFile = new SimpleBooleanProperty(this, "Browse File", false);
		}
		return mpropBrowseForFile;
	}

	private List<File> getAcceptedFiles(Dragboard dragboard) {
		List<File> lst = new ArrayList<>();
		for (File fileTmp : dragboard.getFiles()) {
			// File mode keeps regular files, and folder mode keeps directories; other entries are
			// skipped, so the result can be empty.
			if (fileBrowseProperty().get() && fileTmp.isFile()) {
				lst.add(fileTmp);
			}
			if (!fileBrowseProperty().get() && fileTmp.isDirectory()) {
				lst.add(fileTmp);
			}
		}
		return lst;
	}

	private Label getClearButton() {
		if (mlblClear == null) {
			mlblClear = createButton("clear", (evt) -> {
				clear();
			}, false);
		}
		return mlblClear;
	}

	public void setFileSelector(boolean fFileSelector) {
		fileBrowseProperty().set(fFileSelector);
	}

	@Override
	protected void textUpdate() {
		super.textUpdate();
		String text = getText();
		boolean isTextEmpty = text == null || text.isEmpty();
		// Whether the clear button is visible is judged only by its opacity.
		boolean isClearButtonVisible = getClearButton().getOpacity() > 0;
		if (getPromptText() != null && !getPromptText().isEmpty()) {
			// E.g. prompt "Folder" and text "/tmp" give the tooltip "Folder: /tmp"; with empty
			// text the tooltip is removed instead.
			text = getPromptText() + ": " + text;
		}
		setTooltip(isTextEmpty ? null : new Tooltip(text));
		// Opacity is changed only when visibility must flip.
		if (isTextEmpty && isClearButtonVisible) {
			getClearButton().setOpacity(0);
		} else {
			if (!isTextEmpty && !isClearButtonVisible) {
				getClearButton().setOpacity(1);
			}
		}
	}
}
