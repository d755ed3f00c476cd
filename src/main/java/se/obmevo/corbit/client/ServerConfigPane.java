/*
 * Builds five titled sections of server settings in a scrolling column, with a save button and a
 * hidden restart notice along the bottom. createSection turns each setting into an editor and
 * records it in mlstPane, the single list that clear and save walk, in build order. save gathers
 * the values of changed editors into one map and sends it in one call, then shows the notice;
 * clear hides it and resets every editor. The backup section also holds buttons that run a backup
 * at once on a worker thread and open the restore dialog.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.config.ACorbitConfigPane;
import se.obmevo.corbit.client.config.ConfigUI;
import se.obmevo.corbit.client.config.CorbitConfigValueFolder;
import se.obmevo.corbit.client.config.CorbitConfigValueInt;
import se.obmevo.corbit.client.config.CorbitConfigValueLogLevel;
import se.obmevo.corbit.client.config.CorbitConfigValueSSL;
import se.obmevo.corbit.client.config.CorbitConfigValueString;
import se.obmevo.util.TextUtil;

/**
 * The server's configuration in sections. Save sends the values that differ from the server's to
 * the server, which applies most of them at its next start.
 */
public class ServerConfigPane extends BorderPane
{
	/**
	 * Filled only by createSection, one editor per setting in section order; save and clear rely
	 * on it holding every editor.
	 */
	private final List<ACorbitConfigPane> mlstPane = new ArrayList<ACorbitConfigPane>();
	/**
	 * Hidden until a save sends at least one value, and hidden again by clear.
	 */
	private final Label mlblRestart = new Label(TextUtil.get("serverRestartRequired"));

	public ServerConfigPane()
	{
		VBox pnlSections = new VBox();
		// Each array alternates a label text key with its setting, so here port goes to row 0 and
		// ssl to row 1.
		pnlSections.getChildren().add(createSection("serverConfig.connection", new Object[] {
				"port", new CorbitConfigValueInt("www.port", 1, 65535, 6),
				"ssl", new CorbitConfigValueSSL() }));
		pnlSections.getChildren().add(createSection("serverConfig.broadcast", new Object[] {
				"serverAddress", new CorbitConfigValueString("broadcast.host", false, 20),
				"port", new CorbitConfigValueInt("broadcast.port.tcp", 1, 65535, 6) }));
		pnlSections.getChildren().add(createSection("serverConfig.folders", new Object[] {
				"folder.cache", new CorbitConfigValueFolder("cacheFolder", false),
				"folder.log", new CorbitConfigValueFolder("logFolder", false),
				"folder.temp", new CorbitConfigValueFolder("tempFolder", false),
				"folder.versionBackup", new CorbitConfigValueFolder("versionBackupFolder", false) }));
		pnlSections.getChildren().add(createSection("serverConfig.log", new Object[] {
				"serverConfig.log", new CorbitConfigValueLogLevel(),
				"logFolderCleanupDays", withUnit(new CorbitConfigValueInt("logFolderCleanupDays", 0, 9999, 4), "days"),
				"workflowActivityLogCleanupDays", withUnit(new CorbitConfigValueInt("workflowActivityLogCleanupDays", 0, 9999, 4), "days") }));
		// Kept in a variable, unlike the other sections, so the backup buttons can be added to its
		// grid before it is placed.
		TitledPane pnlBackup = createSection("serverConfig.systemBackup", new Object[] {
				"folder.systemBackup", new CorbitConfigValueFolder("systemBackupFolder", false),
				"systemBackupTime", new CorbitConfigValueString("systemBackupTime", false, 5),
				"intervalHour", withUnit(new CorbitConfigValueInt("systemBackupInterval", 1, 9999, 4), "hours"),
				"systemBackupCleanupDays", withUnit(new CorbitConfigValueInt("systemBackupFolderCleanupDays", 0, 9999, 4), "days") });
		// The backup grid has four settings in rows 0 to 3, so the button row added below at
		// column 1, row 4 lands under the last value.
		Button btnRestore = new Button(TextUtil.get("restoreFromBackup"));
		btnRestore.setOnAction(e -> CorbitClientUtil.showRestoreDialog(getScene().getWindow()));
		Button btnBackup = new Button(TextUtil.get("backupNow"));
		// The button stays disabled while the backup runs, so it cannot be started twice from
		// here; the call runs off the JavaFX thread so the window keeps responding.
		btnBackup.setOnAction(e -> {
			btnBackup.setDisable(true);
			new Thread(() -> {
				try
				{
					ServerBridge.getCommonInstance().doSystemBackup(false);
				}
				finally
				{
					// In finally so the button comes back even when the backup call throws;
					// runLater is needed because controls may only be changed on the JavaFX
					// thread.
					Platform.runLater(() -> btnBackup.setDisable(false));
				}
			}).start();
		});
		((GridPane) pnlBackup.getContent()).add(new HBox(13, btnBackup, btnRestore), 1, 4);
		pnlSections.getChildren().add(pnlBackup);

		ScrollPane scroll = new ScrollPane(pnlSections);
		scroll.getStyleClass().add("setup-scroll");
		scroll.setFitToWidth(true);
		setCenter(scroll);

		Button btnSave = new Button(TextUtil.get("save"));
		btnSave.getStyleClass().add("save-button");
		// As the default button, Enter in the pane triggers save.
		btnSave.setDefaultButton(true);
		btnSave.setOnAction(e -> save());
		mlblRestart.setVisible(false);
		HBox pnlButton = new HBox(13, mlblRestart, btnSave);
		pnlButton.setAlignment(Pos.CENTER_RIGHT);
		pnlButton.getStyleClass().add("setup-button-container");
		setBottom(pnlButton);
	}

	/**
	 * Shows the server's current values again.
	 */
	public void clear()
	{
		mlblRestart.setVisible(false);
		for (ACorbitConfigPane pnl : mlstPane)
		{
			pnl.reset();
		}
	}

	/**
	 * Builds one titled section; rgobj holds pairs of label key and setting.
	 */
	private TitledPane createSection(String strTitleKey, Object[] rgobj)
	{
		GridPane pnlGrid = new GridPane();
		pnlGrid.setHgap(13);
		pnlGrid.setVgap(8);
		// Steps two at a time; the pair at index i goes to grid row i / 2, so indexes 0, 2 and 4
		// fill rows 0, 1 and 2. An odd length or an entry of the wrong type ends in an exception.
		for (int i = 0; i < rgobj.length; i += 2)
		{
			ACorbitConfigPane pnl = ((ConfigUI) rgobj[i + 1]).createConfigValueComponent();
			mlstPane.add(pnl);
			pnlGrid.add(CorbitClientUtil.createTitleLabel(TextUtil.get((String) rgobj[i])), 0, i / 2);
			pnlGrid.add(pnl, 1, i / 2);
		}
		TitledPane pnlTitled = CorbitClientUtil.createTitledPane();
		pnlTitled.setText(TextUtil.get(strTitleKey));
		// The content is this GridPane, which the constructor relies on when it casts the backup
		// section's content.
		pnlTitled.setContent(pnlGrid);
		return pnlTitled;
	}

	private void save()
	{
		Map<String, String> mapIDValue = new HashMap<String, String>();
		for (ACorbitConfigPane pnl : mlstPane)
		{
			// Only editors that report changes add entries, so unchanged settings are not sent.
			if (pnl.isDirty())
			{
				pnl.saveToBackend(mapIDValue);
			}
		}
		// With nothing changed, no call is made and the restart notice stays as it was.
		if (!mapIDValue.isEmpty())
		{
			CorbitClientUtil.saveServerConfigValueToBackend(mapIDValue);
			mlblRestart.setVisible(true);
		}
	}

	private static CorbitConfigValueInt withUnit(CorbitConfigValueInt value, String strUnitKey)
	{
		// Sets the unit text on the same instance and returns it, so it can be written inline in a
		// section array.
		value.unitProperty().set(TextUtil.get(strUnitKey));
		return value;
	}
}
