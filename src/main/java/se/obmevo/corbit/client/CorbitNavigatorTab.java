/*
 * Builds the header graphic of a navigator tab. From left to right it shows a progress indicator,
 * a notification marker, the title and subtitle, and a count. Title, subtitle and loading state
 * are bound to the NavigatorItem, and the count is bound to an external property through
 * countProperty. A notification listener is moved to whichever content the item holds. Each time
 * the notifications change, updateNotifications sets the warning and error flags and the tooltip
 * text. The child nodes are created lazily by their getters, so the constructor can bind through
 * them in any order.
 */
package se.obmevo.corbit.client;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.core.NotificationChangeListener;
import se.obmevo.core.NotificationData;
import se.obmevo.core.NotificationHolder;
import se.obmevo.fx.BProgressView;
import se.obmevo.fx.NavigatorItem;
import se.obmevo.fx.NotificationLabel;
import se.obmevo.fx.TitleSubtitleVBox;

public class CorbitNavigatorTab extends HBox {
	
	private Tooltip mtooltip;
	private NavigatorItem mitem;
	private BProgressView mprogress;
	private VBox mpnlNotification;
	private NotificationLabel mlblNotification;
	private TitleSubtitleVBox mpnlTitleSubtitle;
	private Label mlblCount;
	private IntegerProperty mpropCount;
	
	public CorbitNavigatorTab (NavigatorItem item) {
		
		super();
		// The tooltip is installed once. Only its text changes later, in updateNotifications.
		Tooltip.install(this, getTooltip());
		getStyleClass().addAll("navigator-tab");
		getPaneTitleSubtitle().titleProperty().bind(item.titleProperty());
		// A count of 5 is shown as "# 5".
		getLabelCount().textProperty().bind(countProperty().asString("# %d"));
		getPaneTitleSubtitle().subtitleProperty().bind(item.subTitleProperty());
		// With an empty subtitle, the subtitle label is hidden and also unmanaged, so it takes no
		// layout space.
		getPaneTitleSubtitle().getLabelSubtitle().managedProperty().bind(Bindings.createBooleanBinding(() -> {
			
			if (item.subTitleProperty().get().length() > 0)
				return true;
			return false;
		}, item.subTitleProperty()));
		getPaneTitleSubtitle().getLabelSubtitle().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			
			if (item.subTitleProperty().get().length() > 0)
				return true;
			return false;
		}, item.subTitleProperty()));
		// The indicator shows when loading is exactly -1, or strictly between 0 and 1. For
		// example, 0.5 shows it, while 0 and 1 hide it.
		getProgressIndicator().managedProperty().bind(item.loadingProperty().isEqualTo(-1, 0.0).or(item.loadingProperty().greaterThan(0.0F).and(item.loadingProperty().lessThan(1.0F))));
		getProgressIndicator().visibleProperty().bind(getProgressIndicator().managedProperty());
		getProgressIndicator().progressProperty().bind(item.loadingProperty());
		mitem = item;
		// A single listener instance is kept so the same object can be removed from the old
		// content when the content changes.
		final NotificationChangeListener listenerNotificationChange = new NotificationChangeListener() {
			
			@Override
			public void notificationsAdded (List<? extends NotificationData> lst) {
				
				updateNotifications();
			}
			
			@Override
			public void notificationsRemoved (List<? extends NotificationData> lst) {
				
				updateNotifications();
			}
		};
		// move the notification listener from the old content to the new one
		mitem.contentProperty().addListener((ChangeListener<Object>) (o, oldV, newV) -> {
			
			if (oldV != null & oldV instanceof NotificationHolder)
				((NotificationHolder) oldV).removeNotificationChangeListener(listenerNotificationChange);
			if (newV != null & newV instanceof NotificationHolder)
				((NotificationHolder) newV).addNotificationChangeListener(listenerNotificationChange);
		});
		// The change listener above reacts only to later changes, so content that is already
		// present must be subscribed here.
		Object contentInitial = mitem.contentProperty().get();
		if (contentInitial instanceof NotificationHolder)
			((NotificationHolder) contentInitial).addNotificationChangeListener(listenerNotificationChange);
		// Sets the flags and tooltip for the current notifications before any change event
		// arrives.
		updateNotifications();
		VBox pnlProgress = new VBox();
		pnlProgress.setMaxHeight(Double.MAX_VALUE);
		pnlProgress.getStyleClass().add("progress-container");
		pnlProgress.getChildren().addAll(getProgressIndicator());
		
		getChildren().addAll(pnlProgress, getPaneNotification(), getPaneTitleSubtitle(), getLabelCount());
		setHgrow(getPaneTitleSubtitle(), Priority.ALWAYS);
	}
	
	public IntegerProperty countProperty () {
		
		if (mpropCount == null)
			mpropCount = new SimpleIntegerProperty(this, "count", 0);
		return mpropCount;
	}
	
	public NavigatorItem getItem () {
		
		return mitem;
	}
	
	protected Label getLabelCount () {
		
		if (mlblCount == null) {
			
			mlblCount = new Label();
			mlblCount.getStyleClass().addAll("count");
		}
		return mlblCount;
	}
	
	protected NotificationLabel getLabelNotification () {
		
		if (mlblNotification == null)
			mlblNotification = new NotificationLabel();
		return mlblNotification;
	}
	
	protected VBox getPaneNotification () {
		
		if (mpnlNotification == null) {
			
			mpnlNotification = new VBox();
			mpnlNotification.setAlignment(Pos.CENTER_LEFT);
			mpnlNotification.getChildren().add(getLabelNotification());
		}
		return mpnlNotification;
	}
	
	public TitleSubtitleVBox getPaneTitleSubtitle () {
		
		if (mpnlTitleSubtitle == null)
			mpnlTitleSubtitle = new TitleSubtitleVBox();
		return mpnlTitleSubtitle;
	}
	
	public BProgressView getProgressIndicator () {
		
		if (mprogress == null) {
			
			mprogress = new BProgressView();
			mprogress.getStyleClass().add("progress");
			mprogress.setValueVisible(false);
		}
		return mprogress;
	}
	
	private Tooltip getTooltip () {
		
		if (mtooltip == null)
			mtooltip = new Tooltip();
		return mtooltip;
	}
	
	/**
	 * The flags come from the array returned by createNotificationTooltip. The tooltip text is the
	 * error text followed by the warning text, or null when both are empty.
	 */
	protected void updateNotifications () {
		
		String[] rgstr = null;
		boolean fWarning = false;
		boolean fError = false;
		// index 0 holds the warning text, index 1 the error text
		if (getItem() != null && getItem().contentProperty().get() != null && getItem().contentProperty().get() instanceof NotificationHolder) {
			
			rgstr = CorbitClientUtil.createNotificationTooltip(((NotificationHolder) getItem().contentProperty().get()).notifications());
			// For {"", "Disk full"} this gives warning false and error true, and the tooltip
			// becomes "Disk full".
			fWarning = rgstr != null && rgstr.length > 0 && rgstr[0] != null && rgstr[0].length() > 0;
			fError = rgstr != null && rgstr.length > 1 && rgstr[1] != null && rgstr[1].length() > 0;
		}
		
		getLabelNotification().warningProperty().set(fWarning);
		getLabelNotification().errorProperty().set(fError);
		// A one-element array can set the warning flag, but it still clears the tooltip, because
		// text is only set when there are at least two entries.
		if (rgstr != null && rgstr.length > 1 && (rgstr[0] != null && rgstr[0].length() > 0 || rgstr[1] != null && rgstr[1].length() > 0)) {
			
			getTooltip().setText(new StringBuilder((rgstr[1] == null || rgstr[1].length() <= 0 ? "" : rgstr[1])).append(rgstr[0] == null || rgstr[0].length() <= 0 ? "" : rgstr[0]).toString());
		}
		else
			getTooltip().setText(null);
	}
}
