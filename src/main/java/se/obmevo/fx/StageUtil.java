package se.obmevo.fx;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

/**
 * The application's primary stage and its other windows, kept by ID while they are open.
 */
public class StageUtil {
	private static Stage mstagePrimary;
	private static final ObservableMap<String, Stage> mmapStage = FXCollections.observableHashMap();
	private static Callback<String, Stage> mfactory = (strID) -> new Stage();

	public static Stage getPrimaryStage() {
		return mstagePrimary;
	}

	public static void setPrimaryStage(Stage stage) {
		mstagePrimary = stage;
	}

	/** Makes the stages that getStage creates; it is given the stage's ID. */
	public static void setStageFactory(Callback<String, Stage> factory) {
		mfactory = factory;
	}

	/** The open windows by ID (the primary stage is not among them). */
	public static ObservableMap<String, Stage> getStages() {
		return mmapStage;
	}

	/**
	 * The open stage with this ID; when there is none and fCreate is set, a new one with the scene,
	 * forgotten when hidden. Otherwise null.
	 */
	public static Stage getStage(String strID, boolean fCreate, Scene scene) {
		Stage stage = mmapStage.get(strID);
		if (stage == null && fCreate) {
			stage = mfactory.call(strID);
			initStage(stage, scene);
			final Stage stageT = stage;
			stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, (e) -> {
				if (mmapStage.get(strID) == stageT)
					mmapStage.remove(strID);
			});
			mmapStage.put(strID, stage);
		}
		return stage;
	}

	/** Gives the stage its scene and the primary stage's icons. */
	public static void initStage(Stage stage, Scene scene) {
		if (scene != null)
			stage.setScene(scene);
		if (mstagePrimary != null && stage != mstagePrimary)
			stage.getIcons().setAll(mstagePrimary.getIcons());
	}
}
