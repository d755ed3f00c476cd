/*
 * Shows the server information box: a grid with the connected server's name, version, uptime and
 * license state. Beside them sit buttons that open a server configuration window and a license
 * entry pop-over. Each control is created lazily by its getter and then kept. The labels track
 * client-wide properties through bindings or listeners, so the grid updates itself when the
 * server, its version, its start time or the license changes. The configuration window is a
 * window-modal stage, built on first use and closed when the server property becomes null.
 */
package se.obmevo.corbit.client.dashboard;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.GaugeBuilder;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.AppMenuRoot;
import se.obmevo.corbit.client.AppScene;
import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.LicenseInformation;
import se.obmevo.corbit.client.broadcast.CorbitClientBroadcast;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;
import se.obmevo.fx.StageUtil;
import se.obmevo.fx.TooltipBinding;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.TextUtil;

public class DashboardPaneServerInfo extends ADashboardBox
{
	// Fields ------------------------------------------------------------------------------------------------------------------------
	private Label mlblServerNameAndLocation;
	private Button mbtnServerConfig;
	private Stage mpopServerConfig;
	private Label mlblServerUptime;
	private Label mlblServerVersion;
	private Label mlblServerBroadcast;
	private Gauge mgaugeBroadcast;
	private Label mlblLicense;
	private RoundButton mbtnUpdateLicence;
	private PopOver mpopLicense;
	/**
	 * Shared between the license button, which clears it, and the pop-over, which displays it.
	 */
	private LicensePane mpnlLicense;

	// Constructors ------------------------------------------------------------------------------------------------------------------
	public DashboardPaneServerInfo()
	{
		setTitle(TextUtil.get("serverInformation"));
		getStyleClass().addAll("server-info");
	}

	// Methods -----------------------------------------------------------------------------------------------------------------------
	@Override
	protected Node createPaneContent()
	{
		// Builds four rows, each with a caption in column 0 and a value in column 1; the server
		// row and the license row also put a button in column 2.
		final GridPane pnl = new GridPane();
		pnl.setHgap(13);
		pnl.setVgap(8);

		// Advanced only after the last cell of a row, so cells added before the increment share
		// one row.
		int iRow = 0;
		pnl.add(new Label(TextUtil.get("server")), 0, iRow);
		pnl.add(getLabelServerNameAndLocation(), 1, iRow);
		pnl.add(getButtonServerConfig(), 2, iRow++);
		pnl.add(new Label(TextUtil.get("serverVersion")), 0, iRow);
		pnl.add(getLabelServerVersion(), 1, iRow++);
		pnl.add(new Label(TextUtil.get("serverUptime")), 0, iRow);
		pnl.add(getLabelServerUptime(), 1, iRow++);
		pnl.add(new Label(TextUtil.get("license")), 0, iRow);
		pnl.add(getLabelLicense(), 1, iRow);
		pnl.add(getButtonUpdateLicense(), 2, iRow++);

		return pnl;
	}

	private Button getButtonServerConfig()
	{
		if (mbtnServerConfig == null)
		{
			mbtnServerConfig = new Button();
			mbtnServerConfig.setText(TextUtil.get("serverConfiguration") + "\u2026");
			mbtnServerConfig.setOnAction(e ->
			{
				// Start from a clean pane unless the window is already open
				if (!getPopServerConfig().isShowing())
				{
					CorbitClientUtil.getPaneServerConfig().clear();
				}
				// Showing a stage that is already visible has no effect, so toFront is what raises
				// the window when it is open behind others.
				getPopServerConfig().show();
				getPopServerConfig().toFront();
			});

			// Recomputed whenever the server version number changes; for example, 7.0 disables the
			// button and 7.1 or higher enables it.
			mbtnServerConfig.disableProperty().bind(Bindings.createBooleanBinding(() ->
			{
				if (CorbitClientUtil.serverVersionNumberProperty().get() < 7.1)
				{
					return true;
				}
				return false;
			}, CorbitClientUtil.serverVersionNumberProperty()));
		}
		return mbtnServerConfig;
	}

	private RoundButton getButtonUpdateLicense()
	{
		if (mbtnUpdateLicence == null)
		{
			mbtnUpdateLicence = new RoundButton(22);
			mbtnUpdateLicence.setGraphic(LFXUtil.createCircleIconPane(16, "edit"));
			mbtnUpdateLicence.setOnAction(e ->
			{
				// Emptied before each opening, so a key typed earlier is not shown again.
				getPaneLicense().clear();
				getPopLicense().show(getButtonUpdateLicense());
			});
		}
		return mbtnUpdateLicence;
	}

	protected Gauge getGaugeBroadcast()
	{
		if (mgaugeBroadcast == null)
		{
			// The scale runs up to 10 with two decimals; the unit text "# / s" lasts only until
			// the first change of the total count replaces it.
			mgaugeBroadcast = GaugeBuilder.create()
										  .skinType(Gauge.SkinType.SLIM)
										  .animated(true)
										  .decimals(2)
										  .maxValue(10)
										  .maxSize(128, 128)
										  .unit("# / s")
										  .build();
			mgaugeBroadcast.valueProperty().bind(CorbitClientBroadcast.getInstance().messageLoadProperty());
			CorbitClientBroadcast.getInstance().totalMessageCountProperty().addListener((observable, oldValue, newValue) ->
			{
				// Overwrites the unit with the running total, so a total of 42 shows "42" under
				// the value.
				mgaugeBroadcast.setUnit("" + CorbitClientBroadcast.getInstance().totalMessageCountProperty().get());
			});
			// The tooltip reads the caption, a colon and the total, and is rebuilt on each change
			// of the count.
			mgaugeBroadcast.tooltipProperty().bind(new TooltipBinding(Bindings.createStringBinding(
				() -> TextUtil.get("receivedServerBroadcastMessages") + ": " + CorbitClientBroadcast.getInstance()
																									 .totalMessageCountProperty()
																									 .get(),
				CorbitClientBroadcast.getInstance().totalMessageCountProperty())));
		}
		return mgaugeBroadcast;
	}

	protected Label getLabelLicense()
	{
		if (mlblLicense == null)
		{
			mlblLicense = new Label("-");
			mlblLicense.getStyleClass().addAll("label-value", "license");

			// Registered before the first update, so later license changes keep the label's text,
			// icon and style in step.
			CorbitClientUtil.licenseProperty().addListener((observable, oldValue, newValue) ->
			{
				updateLicenseInfo();
			});
			// Fills the label from the current license at once, since the listener only reacts to
			// later changes; updateLicenseInfo writes to mlblLicense, so it can only run after the
			// assignment above.
			updateLicenseInfo();
		}
		return mlblLicense;
	}

	protected Label getLabelServerBroadcast()
	{
		if (mlblServerBroadcast == null)
		{
			mlblServerBroadcast = new Label("-");
			mlblServerBroadcast.getStyleClass().addAll("label-value", "server-broadcast");
			// The binding turns the total count into text, so this label needs no listener.
			mlblServerBroadcast.textProperty()
							   .bind(CorbitClientBroadcast.getInstance().totalMessageCountProperty().asString());

		}
		return mlblServerBroadcast;
	}

	protected Label getLabelServerNameAndLocation()
	{
		if (mlblServerNameAndLocation == null)
		{
			mlblServerNameAndLocation = new Label("-");
			mlblServerNameAndLocation.getStyleClass().addAll("label-value", "server-name-location");
			mlblServerNameAndLocation.textProperty()
									 .bind(Bindings.createStringBinding(() ->
									 {
										 // The text is empty while no server is set, and otherwise
										 // shows the server's name.
										 return CorbitClient.serverProperty().get() == null
											 ? ""
											 : CorbitClient.serverProperty().get().getName();
									 }, CorbitClient.serverProperty()));
			mlblServerNameAndLocation.graphicProperty()
									 .bind(Bindings.createObjectBinding(() ->
									 {
										 // The lock icon appears only for a server that is set and
										 // reports SSL; otherwise the graphic is cleared.
										 return CorbitClient.serverProperty().get() != null
											 && CorbitClient.serverProperty().get().isSsl()
												 ? LFXUtil.createCircleIconPane(16, "lock")
												 : null;
									 }, CorbitClient.serverProperty()));
			// The tooltip shows the server's getServer value, or nothing while no server is set.
			final Tooltip tip = new Tooltip();
			tip.textProperty()
			   .bind(Bindings.createStringBinding(() -> CorbitClient.serverProperty().get() == null
				   ? ""
				   : CorbitClient.serverProperty().get().getServer(), CorbitClient.serverProperty()));
			Tooltip.install(mlblServerNameAndLocation, tip);
		}
		return mlblServerNameAndLocation;
	}

	protected Label getLabelServerUptime()
	{
		if (mlblServerUptime == null)
		{
			mlblServerUptime = new Label("-");
			mlblServerUptime.getStyleClass().addAll("label-value", "server-uptime");
			// The uptime text is produced elsewhere; this label only mirrors it.
			mlblServerUptime.textProperty().bind(CorbitClientUtil.serverUptimeTextProperty());

			final Tooltip tip = new Tooltip();
			tip.textProperty()
			   .bind(Bindings.createStringBinding(() ->
			   {
				   // Any exception from formatting the start time gives an empty tooltip instead
				   // of escaping the binding.
				   try
				   {
					   return CorbitClientUtil.getDateFormatStartTime()
											  .format(CorbitClientUtil.serverStartTimeProperty().get());
				   }
				   catch (final Exception e)
				   {
					   return "";
				   }
			   }, CorbitClientUtil.serverStartTimeProperty()));

			Tooltip.install(mlblServerUptime, tip);
		}
		return mlblServerUptime;
	}

	protected Label getLabelServerVersion()
	{
		if (mlblServerVersion == null)
		{
			mlblServerVersion = new Label("-");
			mlblServerVersion.getStyleClass().addAll("label-value", "server-version");
			mlblServerVersion.textProperty().bind(CorbitClientUtil.serverVersionProperty());
		}
		return mlblServerVersion;
	}

	private LicensePane getPaneLicense()
	{
		if (mpnlLicense == null)
		{
			mpnlLicense = new LicensePane();
		}
		return mpnlLicense;
	}

	protected PopOver getPopLicense()
	{
		if (mpopLicense == null)
		{
			// The pop-over is configured once; later openings only clear the pane and show it.
			mpopLicense = LFXUtil.createPopOver(true);
			mpopLicense.setTitle(TextUtil.get("license"));
			mpopLicense.setContentNode(getPaneLicense());
			mpopLicense.setAnimated(true);
		}
		return mpopLicense;
	}

	public Stage getPopServerConfig()
	{
		if (mpopServerConfig == null)
		{
			final AppScene scene = new AppScene(new AppMenuRoot(CorbitClientUtil.createMenuBarServerConfig(),
																CorbitClientUtil.getPaneServerConfig(),
																false,
																false), true);
			// The listener reads mpopServerConfig only when it fires, and by then the assignment
			// below has run; a null server closes the window.
			CorbitClient.serverProperty().addListener((o, oldV, newV) ->
			{
				if (newV == null)
				{
					mpopServerConfig.close();
				}
			});

			mpopServerConfig = StageUtil.getStage("serverConfig", true, scene);

			mpopServerConfig.setHeight(500);
			// Owner, modality and style must be set before a stage is first shown, which is why
			// they sit in this one-time creation branch.
			mpopServerConfig.initOwner(StageUtil.getPrimaryStage());
			mpopServerConfig.initModality(Modality.WINDOW_MODAL);
			mpopServerConfig.initStyle(StageStyle.UTILITY);
			// The title takes the server name only once, when the stage is built.
			mpopServerConfig.setTitle(TextUtil.get("serverConfiguration") + " - "
									  + CorbitClient.serverProperty().get().getName());
		}
		return mpopServerConfig;
	}

	private void updateLicenseInfo()
	{
		final LicenseInformation lic = CorbitClientUtil.licenseProperty().get();
		String str = "";
		// Removed first, so the warning style neither stays after the demo case ends nor gets
		// added twice.
		mlblLicense.getStyleClass().removeAll("ends-soon");

		// Full licenses are checked first, so a license that reports both full and demo is shown
		// as full.
		if (lic.isFullLicense())
		{
			mlblLicense.setGraphic(LFXUtil.createCircleIconPane(16, "ok"));
			str = TextUtil.get("licenseOk");
		}
		else if (lic.isDemoLicense())
		{
			final long lTime = lic.licenseDemoEndProperty().get();
			final long lDemoLeft = lTime - System.currentTimeMillis();
			// The demo end time is formatted as a date and passed to the text lookup.
			str = TextUtil.get("licenseDemoEnds", CommonUtil.getTime(lTime, "yyyy-MM-dd"));
			// 86400000 ms is one day, so the threshold is ten days. For example, an end three days
			// away leaves 259200000 ms and adds the style, as does an end already past, whose
			// remainder is negative.
			if (lDemoLeft < 86400000L * 10)
			{
				mlblLicense.getStyleClass().add("ends-soon");
			}
		}
		else
		{
			// Not activated
			mlblLicense.setGraphic(LFXUtil.createCircleIconPane(16, "error"));
			str = TextUtil.get("licenseNotActivated");
		}

		// Every branch assigns str, so the label text is always replaced.
		mlblLicense.setText(str);
	}

	/**
	 * It is not static, so its update button can hide the outer pop-over.
	 */
	private class LicensePane extends HBox
	{
		// Fields --------------------------------------------------------------------------------------------------------------------
		private Label mlbl;
		private CustomTextField mtfLicense;
		private Button mbtnUpdate;

		// Constructors --------------------------------------------------------------------------------------------------------------
		public LicensePane()
		{
			setAlignment(Pos.CENTER_LEFT);
			setSpacing(8);
			getStyleClass().add("license-input");

			this.getChildren().addAll(getLabel(), getInput(), getButtonUpdate());
		}

		protected Button getButtonUpdate()
		{
			if (this.mbtnUpdate == null)
			{
				this.mbtnUpdate = new Button();
				this.mbtnUpdate.setText(TextUtil.get("update"));
				this.mbtnUpdate.setOnAction(evt ->
				{
					// Blank or whitespace-only input, such as three spaces, is not sent. Otherwise
					// the untrimmed text is sent, and the pop-over closes in both cases.
					if (getInput().getText().trim().length() > 0)
					{
						CorbitClientUtil.updateLicense(getInput().getText());
					}
					getPopLicense().hide();
				});
			}
			return this.mbtnUpdate;
		}

		protected CustomTextField getInput()
		{
			if (this.mtfLicense == null)
			{
				this.mtfLicense = new CustomTextField();
				this.mtfLicense.setPrefColumnCount(40);
			}
			return this.mtfLicense;
		}

		protected Label getLabel()
		{
			if (this.mlbl == null)
			{
				this.mlbl = new Label(TextUtil.get("license"));
			}
			return this.mlbl;
		}

		/**
		 * The license button calls this before each opening.
		 */
		public void clear()
		{
			getInput().clear();
		}

	}

}
