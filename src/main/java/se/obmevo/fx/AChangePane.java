package se.obmevo.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.StackPane;

/**
 * A pane of inputs that reports each change: it stamps the time of the latest change and fires an
 * InvalidatedEvent, unless it is silent (while it fills its inputs itself). It can save while every
 * compulsory field holds text.
 */
public abstract class AChangePane extends StackPane {

	/** Fired (bubbling) on every change of a pane that is not silent. */
	public static class InvalidatedEvent extends Event {
		private static final long serialVersionUID = 1L;
		public static final EventType<InvalidatedEvent> INVALIDATED_TYPE = new EventType<>(Event.ANY, "CHANGE_PANE_INVALIDATED");

		public InvalidatedEvent() {
			super(INVALIDATED_TYPE);
		}
	}

	public static final EventType<InvalidatedEvent> INVALIDATED_TYPE = InvalidatedEvent.INVALIDATED_TYPE;
	public static final EventType<Event> EDITING_DONE_TYPE = new EventType<>(Event.ANY, "CHANGE_PANE_EDITING_DONE");
	public static final EventType<Event> EDITING_CANCEL_TYPE = new EventType<>(Event.ANY, "CHANGE_PANE_EDITING_CANCEL");

	/** An invalidation listener that can be switched off for a while. */
	public static class SwitchableListener implements InvalidationListener {
		private final Runnable mrun;
		private boolean mfEnabled = true;

		public SwitchableListener(Runnable run) {
			mrun = run;
		}

		public boolean isEnabled() {
			return mfEnabled;
		}

		public void setEnabled(boolean fEnabled) {
			mfEnabled = fEnabled;
		}

		@Override
		public void invalidated(Observable observable) {
			if (mfEnabled)
				mrun.run();
		}
	}

	private LongProperty mpropLatestChangeTime;
	private BooleanProperty mpropCanSave;
	private SwitchableListener mlistenerCompulsory;
	private final List<TextInputControl> mlstCompulsory = new ArrayList<>();
	private SwitchableListener mlistenerInvalidation;
	private boolean mfSilent;
	private boolean mfDirty;

	protected abstract void clearImpl();

	/** A field that must hold text before the inputs can be saved. */
	public void addCompulsoryField(TextInputControl tf) {
		mlstCompulsory.add(tf);
		tf.textProperty().addListener(getCompulsoryListener());
		fireCompulsoryChange();
	}

	/** Every compulsory field holds more than white space, and checkCanSave agrees. */
	public boolean canSave() {
		for (TextInputControl tf : mlstCompulsory) {
			if (tf.getText() == null || tf.getText().trim().isEmpty())
				return false;
		}
		return checkCanSave();
	}

	public BooleanProperty canSaveProperty() {
		if (mpropCanSave == null)
			mpropCanSave = new SimpleBooleanProperty(this, "can save", true);
		return mpropCanSave;
	}

	/** Whether the inputs can be saved, beyond the compulsory fields. */
	public boolean checkCanSave() {
		return true;
	}

	/** Recomputes canSave. */
	public void fireCompulsoryChange() {
		canSaveProperty().set(canSave());
	}

	/** Listener for the compulsory fields. */
	public SwitchableListener getCompulsoryListener() {
		if (mlistenerCompulsory == null)
			mlistenerCompulsory = new SwitchableListener(this::fireCompulsoryChange);
		return mlistenerCompulsory;
	}

	/** Empties every input without reporting a change. */
	public void clear() {
		boolean fSilent = isSilent();
		setSilent(true);
		try {
			clearImpl();
		} finally {
			setSilent(fSilent);
		}
	}

	public void fireChange() {
		if (isSilent())
			return;
		mfDirty = true;
		updateLatestChange();
		fireCompulsoryChange();
		fireEvent(new InvalidatedEvent());
	}

	public void fireEditingDone() {
		fireEvent(new Event(EDITING_DONE_TYPE));
	}

	public void fireEditingCancel() {
		fireEvent(new Event(EDITING_CANCEL_TYPE));
	}

	/** Listener for the inputs: each invalidation is a change of this pane. */
	public SwitchableListener getInvalidationListener() {
		if (mlistenerInvalidation == null)
			mlistenerInvalidation = new SwitchableListener(this::fireChange);
		return mlistenerInvalidation;
	}

	/** Changed since it was made or reset. */
	public boolean isDirty() {
		return mfDirty;
	}

	/** Empties the inputs; the pane is no longer dirty. */
	public void reset() {
		clear();
		mfDirty = false;
	}

	public boolean isSilent() {
		return mfSilent;
	}

	public LongProperty latestChangeTimeProperty() {
		if (mpropLatestChangeTime == null)
			mpropLatestChangeTime = new SimpleLongProperty(this, "latest change time", 0);
		return mpropLatestChangeTime;
	}

	public void setSilent(boolean fSilent) {
		mfSilent = fSilent;
	}

	public void updateLatestChange() {
		long l = System.currentTimeMillis();
		// Two changes within one millisecond still give two different stamps.
		latestChangeTimeProperty().set(l > latestChangeTimeProperty().get() ? l : latestChangeTimeProperty().get() + 1);
	}
}
