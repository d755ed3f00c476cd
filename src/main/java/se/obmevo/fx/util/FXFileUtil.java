package se.obmevo.fx.util;

import java.io.File;

import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * File and folder choosers that start at, and write back to, a text field's path.
 */
public class FXFileUtil {

	private static File initialFolder(TextField tf) {
		if (tf == null || tf.getText() == null || tf.getText().isEmpty())
			return null;
		File file = new File(tf.getText());
		while (file != null && !file.isDirectory())
			file = file.getParentFile();
		return file;
	}

	/** The chosen file's path is written into the field (when given); null when cancelled. */
	public static File browseOpenFile(Window wnd, String strTitle, TextField tf) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(strTitle);
		chooser.setInitialDirectory(initialFolder(tf));
		File file = chooser.showOpenDialog(wnd);
		if (file != null && tf != null)
			tf.setText(file.getAbsolutePath());
		return file;
	}

	/** The chosen folder's path is written into the field (when given); null when cancelled. */
	public static File browseForFolder(Window wnd, String strTitle, TextField tf) {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(strTitle);
		chooser.setInitialDirectory(initialFolder(tf));
		File file = chooser.showDialog(wnd);
		if (file != null && tf != null)
			tf.setText(file.getAbsolutePath());
		return file;
	}
}
