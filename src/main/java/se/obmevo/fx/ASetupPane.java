package se.obmevo.fx;

import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

import se.obmevo.core.IComparableSetupModel;

/**
 * Setup form of one data model. It edits a copy of the original model; save (and, in a pane with a
 * status line, each change) writes the form into that copy, and save hands it to saveToBackend. The
 * pane is dirty after a change since the model was set.
 */
public abstract class ASetupPane<T> extends AChangePane {
	private ObjectProperty<T> mpropOriginal;
	private ObjectProperty<T> mpropEditing;
	private StringProperty mpropWindowTitle;
	private ObjectProperty<Node> mpropDialogBottom;
	private BooleanProperty mpropDirty;
	private final String mstrPaneUID = UUID.randomUUID().toString();

	public ASetupPane() {
		sceneProperty().addListener((o, oldV, newV) -> {
			if (oldV == null && newV != null)
				sceneCreated();
		});
	}

	protected abstract void dataModelChanged(T model);

	protected abstract void updateToDataModel(T model);

	public abstract void saveToBackend(T model);

	/** Called when the pane is first put into a scene. */
	protected void sceneCreated() {
	}

	public ObjectProperty<Node> dialogBottomProperty() {
		if (mpropDialogBottom == null)
			mpropDialogBottom = new SimpleObjectProperty<>(this, "dialog bottom");
		return mpropDialogBottom;
	}

	public BooleanProperty dirtyProperty() {
		if (mpropDirty == null)
			mpropDirty = new SimpleBooleanProperty(this, "dirty", false);
		return mpropDirty;
	}

	@Override
	public boolean isDirty() {
		return dirtyProperty().get();
	}

	public ObjectProperty<T> editingDataModelProperty() {
		if (mpropEditing == null)
			mpropEditing = new SimpleObjectProperty<>(this, "editing data model");
		return mpropEditing;
	}

	@Override
	public void fireChange() {
		if (isSilent())
			return;
		// A pane with a status line (its connection test) has the edited copy follow the form as
		// the user edits, since it tests the connection there.
		if (dialogBottomProperty().get() != null && getEditingDataModel() != null)
			updateToDataModel(getEditingDataModel());
		super.fireChange();
		dirtyProperty().set(true);
	}

	/** Identifies this pane (e.g. as the owner of the inputs it registers). */
	public String getPaneUID() {
		return mstrPaneUID;
	}

	public T getEditingDataModel() {
		return editingDataModelProperty().get();
	}

	public T getOriginalDataModel() {
		return originalDataModelProperty().get();
	}

	private ObjectProperty<T> originalDataModelProperty() {
		if (mpropOriginal == null)
			mpropOriginal = new SimpleObjectProperty<>(this, "original data model");
		return mpropOriginal;
	}

	/**
	 * Writes the form into the edited copy and saves that copy (a pane without a model saves
	 * what it shows); an original of the same class then takes over the edited values.
	 */
	public void save() {
		T mod = getEditingDataModel();
		if (mod != null)
			updateToDataModel(mod);
		saveToBackend(mod);
		T modOriginal = getOriginalDataModel();
		if (mod != null && modOriginal != mod && modOriginal instanceof IComparableSetupModel && modOriginal.getClass() == mod.getClass())
			((IComparableSetupModel<?>) modOriginal).mergeEdited((IComparableSetupModel<?>) mod);
		dirtyProperty().set(false);
	}

	/**
	 * Edits an editable copy of the model (the model itself when it makes no copies), through
	 * setDataModel(original, editing) as a pane may override it.
	 */
	@SuppressWarnings("unchecked")
	public void setDataModel(Object dataOriginal) {
		Object modEditing = dataOriginal;
		if (dataOriginal instanceof IComparableSetupModel) {
			Object copy = ((IComparableSetupModel<?>) dataOriginal).createEditableCopy();
			if (copy != null)
				modEditing = copy;
		}
		setDataModel((T) dataOriginal, (T) modEditing);
	}

	public void setDataModel(T dataOriginal, T dataEditing) {
		setDataModelImpl(dataOriginal, dataEditing);
	}

	@SuppressWarnings("unchecked")
	public void setDataModel(IComparableSetupModel<?> dataOriginal, IComparableSetupModel<?> dataEditing) {
		setDataModelImpl((T) dataOriginal, (T) dataEditing);
	}

	private void setDataModelImpl(T dataOriginal, T dataEditing) {
		boolean fSilent = isSilent();
		setSilent(true);
		try {
			originalDataModelProperty().set(dataOriginal);
			// Copies of one component are equal, so the listeners see each new copy only after null.
			editingDataModelProperty().set(null);
			editingDataModelProperty().set(dataEditing);
			clearImpl();
			if (dataEditing != null)
				dataModelChanged(dataEditing);
		} finally {
			setSilent(fSilent);
		}
		dirtyProperty().set(false);
		fireCompulsoryChange();
	}

	public StringProperty windowTitleProperty() {
		if (mpropWindowTitle == null)
			mpropWindowTitle = new SimpleStringProperty(this, "window title", "");
		return mpropWindowTitle;
	}
}
