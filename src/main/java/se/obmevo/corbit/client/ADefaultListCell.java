/*
 * Renders a property model as a list cell with a title/subtitle row, a notification icon and
 * tooltip for warnings and errors, and, for transfer models, a live connection status label.
 * updateItem drives the flow. It detaches the connection listener from the old item, runs the
 * updateItemImpl hook, and replaces the notification list. That list's listener forwards the
 * changes to registered NotificationChangeListeners and redraws the notification state. It then
 * attaches the connection listener to the new item. Connection events become a timestamp on a long
 * property on the FX thread, and that property's listener rebuilds the status label from the
 * current item.
 */
package se.obmevo.corbit.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.swing.event.EventListenerList;

import se.obmevo.corbit.common.AGeneralTransferModel;
import se.obmevo.core.APropertyModel;
import se.obmevo.core.NotificationChangeListener;
import se.obmevo.core.NotificationData;
import se.obmevo.core.NotificationHolder;
import se.obmevo.fx.ADeletableListCell;
import se.obmevo.fx.BTooltip;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.fx.NotificationLabel;
import se.obmevo.fx.StatusItem;
import se.obmevo.fx.TitleSubtitleVBox;
import se.obmevo.util.TextUtil;

/**
 * Subclasses change layout by overriding initMainContainer, initHoverContent and
 * createPaneNotification, and change content through updateItemImpl; most parts are built lazily
 * and cached in the fields below.
 */
public abstract class ADefaultListCell<T extends APropertyModel> extends ADeletableListCell<T> implements NotificationHolder
{
    /**
     * Holds NotificationChangeListeners as class/listener pairs; getListenerList creates it on
     * first use.
     */
    private transient EventListenerList           mlstListener;
    private StringProperty                        mpropTextDelete;
    private StringProperty                        mpropTextEdit;

    /**
     * Mirrors the notifications of the current item; its list listener, added once in
     * notifications(), turns every change into listener events and a redraw.
     */
    private ObservableList<NotificationData>      mlstNotification;
    private TitleSubtitleVBox                     mpnlTitleSubtitle;
    private Pane                                  mpnlContent;
    private Node                                  mpnlHover;
    private VBox                                  mpnlNotification;
    private NotificationLabel                     mlblNotification;
    private Label mlblConnectionStatus;

    /**
     * Only the fact that the value changed matters; a change listener runs only when the new value
     * differs from the old one, so every set uses a fresh timestamp.
     */
    private LongProperty mpropConnectionStatusChange;
    private String mstrUID;
    private PropertyChangeListener mlistenerConnectionChange;
    private StackPane mpnlNotificationContent;


    /**
     * getMainContainer calls the overridable initMainContainer here, so an override runs before
     * the subclass's own field initializers.
     */
    public ADefaultListCell()
    {
        BTooltip.register(this);

        getStyleClass().add("default-cell");

        // Lets the main container take the remaining width of the renderer row.
        HBox.setHgrow(getMainContainer(), Priority.ALWAYS);
        getRendererContent().getChildren().add(getMainContainer());
    }


    @Override
    public void addNotificationChangeListener(NotificationChangeListener listener)
    {
        // Null is ignored; the same listener added twice is stored twice and gets each event
        // twice.
        if (listener != null)
        {
            getListenerList().add(NotificationChangeListener.class, listener);
        }
    }


    private LongProperty connectionStatusChangeProperty()
    {
        if (mpropConnectionStatusChange == null)
        {
            mpropConnectionStatusChange = new SimpleLongProperty(this, "connection status change");

            // The listener reads the current item rather than the new value, so any change of the
            // timestamp simply refreshes the label.
            mpropConnectionStatusChange.addListener((ChangeListener<Number>) (observable, oldValue, newValue) ->
            {
                // This cast assumes the item is a transfer model; an empty cell gives null, which
                // clears the label.
                AGeneralTransferModel mod = (AGeneralTransferModel) ADefaultListCell.this.getItem();
                // A null status string gives a status item with no graphic but still with text and
                // tooltip.
                StatusItem status = mod != null ? new StatusItem(mod.getConnectionStatus() == null ? null : ConnectionStatus.parse(mod.getConnectionStatus()).createDefaultGraphic(), mod.getConnectionStatusText(), mod.getConnectionStatusTooltip()) : null;

                if (status == null)
                {
                    Platform.runLater(()->{getLabelConnectionStatus().setText("");
                    getLabelConnectionStatus().setGraphic(null);
                    getLabelConnectionStatus().setTooltip((Tooltip)null);});
                }
                else
                {
                    Platform.runLater(()->{
                    getLabelConnectionStatus().setText(status.getText());
                    getLabelConnectionStatus().setGraphic(status.getGraphic());
                    getLabelConnectionStatus().setTooltip(new Tooltip(status.getTooltipText()));});
                }
            });
        }
        return mpropConnectionStatusChange;
    }

    /**
     * Builds a centered VBox around the shared notification label; getPaneNotification caches the
     * result.
     */
    protected VBox createPaneNotification()
    {
        VBox pnl = new VBox();
        pnl.setAlignment(Pos.CENTER);
        pnl.getChildren().add(getLabelNotification());
        return pnl;
    }

    /**
     * The cell must be in a scene for initOwner; only the OK button leads to deletion, while
     * Cancel or closing the dialog does nothing.
     */
    public void deleteRenderer()
    {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                TextUtil.get("reallyDeleteItem") + CorbitClientUtil.getPrettyList(Collections.singletonList((APropertyModel) getItem())),
                ButtonType.OK, ButtonType.CANCEL);

        alert.setHeaderText("");
        alert.setTitle(TextUtil.get("confirmDelete"));
        alert.initOwner(getScene().getWindow());
        alert.showAndWait().filter(response -> response == ButtonType.OK).ifPresent(response -> doDeleteItem());
    }

    /**
     * Do delete item.
     */
    protected void doDeleteItem()
    {
        // Errors from the server call are printed and swallowed, so the caller gets no sign of
        // failure.
        try
        {
            ServerBridge.getCommonInstance().doDelete((APropertyModel) getItem());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fire notifications added.
     *
     * @param lst the lst
     *
     * @return true, if successful
     */
    protected boolean fireNotificationsAdded(List<? extends NotificationData> lst)
    {
        // The array alternates listener class and listener instance, so the loop steps by two and
        // checks each even slot; the method returns true whatever the listeners do.
        Object[] rglistener = getListenerList().getListenerList();

        for (int i = 0; i < rglistener.length - 1; i += 2)
        {
            if (rglistener[i] == NotificationChangeListener.class)
            {
                ((NotificationChangeListener) rglistener[i + 1]).notificationsAdded(lst);
            }
        }
        rglistener = null;

        return true;
    }

    /**
     * Fire notifications removed.
     *
     * @param lst the lst
     *
     * @return true, if successful
     */
    protected boolean fireNotificationsRemoved(List<? extends NotificationData> lst)
    {
        // Same pair walk as fireNotificationsAdded, calling notificationsRemoved instead.
        Object[] rglistener = getListenerList().getListenerList();

        for (int i = 0; i < rglistener.length - 1; i += 2)
        {
            if (rglistener[i] == NotificationChangeListener.class)
            {
                ((NotificationChangeListener) rglistener[i + 1]).notificationsRemoved(lst);
            }
        }
        rglistener = null;

        return true;
    }

    private Node getHoverContent()
    {
        // A null from initHoverContent is not cached, so the next call tries again.
        if (mpnlHover == null)
        {
            mpnlHover = initHoverContent();

            if (mpnlHover != null)
            {
                mpnlHover.getStyleClass().add("hover-box");
            }
        }
        return mpnlHover;
    }

    protected Label getLabelConnectionStatus()
    {
        if (mlblConnectionStatus == null)
        {
            mlblConnectionStatus = new Label();
            mlblConnectionStatus.getStyleClass().addAll("status", "connection");
        }
        return mlblConnectionStatus;
    }

    protected NotificationLabel getLabelNotification()
    {
        if (mlblNotification == null)
        {
            mlblNotification = new NotificationLabel(16, 12);
        }
        return mlblNotification;
    }

    /**
     * The one instance is reused so updateItem can remove exactly the listener it earlier added to
     * the previous item.
     */
    private PropertyChangeListener getListenerConnectionChange()
    {
        if (mlistenerConnectionChange == null)
        {
            mlistenerConnectionChange = new PropertyChangeListener(){
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Events may come from any thread, so the timestamp is set on the FX thread.
                    Platform.runLater(()->{ADefaultListCell.this.connectionStatusChangeProperty().set(System.currentTimeMillis());});
                }
            };
        }
        return mlistenerConnectionChange;
    }


    protected EventListenerList getListenerList()
    {
        if (mlstListener == null)
        {
            mlstListener = new EventListenerList();
        }
        return mlstListener;
    }


    private Pane getMainContainer()
    {
        if (mpnlContent == null)
        {
            // The style class is added only when the hook returns a pane; a null result is built
            // again on the next call.
            mpnlContent = initMainContainer();

            if (mpnlContent != null)
            {
                mpnlContent.getStyleClass().addAll("content-view");
            }
        }
        return mpnlContent;
    }

    protected VBox getPaneNotification()
    {
        if (mpnlNotification == null)
        {
            mpnlNotification = createPaneNotification();
        }
        return mpnlNotification;
    }

    /**
     * It holds the same label as the pane from createPaneNotification; a JavaFX node has one
     * parent, so adding it here moves it out of any parent it had.
     */
    protected StackPane getPaneNotificationContent()
    {
        if (mpnlNotificationContent == null)
        {
            mpnlNotificationContent = new StackPane();
            mpnlNotificationContent.getStyleClass().add("cell-notification-content");
            mpnlNotificationContent.getChildren().add(getLabelNotification());
        }
        return mpnlNotificationContent;
    }

    public TitleSubtitleVBox getPaneTitleSubtitle()
    {
        if (mpnlTitleSubtitle == null)
        {
            mpnlTitleSubtitle = new TitleSubtitleVBox();
        }
        return mpnlTitleSubtitle;
    }

    /**
     * Created once per cell, so the id stays the same while the cell shows different items.
     */
    public String getUID()
    {
        if (mstrUID == null)
        {
            mstrUID = UUID.randomUUID().toString();
        }
        return mstrUID;
    }


    /**
     * Places the edit and clear buttons from the superclass right-aligned, each allowed to grow
     * horizontally.
     */
    protected Node initHoverContent()
    {
        HBox pnl = new HBox();
        pnl.setAlignment(Pos.CENTER_RIGHT);
        pnl.setFillHeight(true);
        pnl.getChildren().addAll(getEditButton(), getClearButton());

        HBox.setHgrow(getEditButton(), Priority.ALWAYS);
        HBox.setHgrow(getClearButton(), Priority.ALWAYS);

        return pnl;
    }
    

    /**
     * Wraps the title/subtitle row in a VBox styled "cell-renderer".
     */
    protected Pane initMainContainer()
    {
        HBox pnl = new HBox();
        pnl.getChildren().addAll(getPaneTitleSubtitle());
        
        HBox.setHgrow(getPaneTitleSubtitle(), Priority.ALWAYS);
        
        VBox pnlO = new VBox();
        pnlO.getStyleClass().add("cell-renderer");
        pnlO.getChildren().add(pnl);
        
        return pnlO;
    }

    @Override
    public ObservableList<NotificationData> notifications()
    {
        if (mlstNotification == null)
        {
            mlstNotification = FXCollections.observableArrayList();
            mlstNotification.addListener(new ListChangeListener<NotificationData>()
            {

                @Override
                public void onChanged(Change<? extends NotificationData> c)
                {
                    // One change can carry several sub-changes, and a replacement reports both:
                    // additions are fired before removals within each, and the redraw runs once
                    // after all.
                    while (c.next())
                    {
                        if (c.wasAdded())
                        {
                            fireNotificationsAdded(c.getAddedSubList());
                        }
                        if (c.wasRemoved())
                        {
                            fireNotificationsRemoved(c.getRemoved());
                        }
                    }

                    updateNotifications();
                }
            });
        }
        return mlstNotification;
    }

    @Override
    public void removeNotificationChangeListener(NotificationChangeListener listener)
    {
        getListenerList().remove(NotificationChangeListener.class, listener);
    }

    /**
     * Text delete property
     *
     * @return the string property
     */
    protected StringProperty textDeleteProperty()
    {
        // The initial value is the localized text for the key "delete"; textEditProperty does the
        // same with "edit".
        if (mpropTextDelete == null)
        {
            mpropTextDelete = new SimpleStringProperty(this, "Delete text", se.obmevo.util.TextUtil.get("delete"));
        }
        return mpropTextDelete;
    }

    /**
     * Text edit property
     *
     * @return the string property
     */
    protected StringProperty textEditProperty()
    {
        if (mpropTextEdit == null)
        {
            mpropTextEdit = new SimpleStringProperty(this, "Edit text", se.obmevo.util.TextUtil.get("edit"));
        }
        return mpropTextEdit;
    }

    /**
     * @see se.obmevo.fx.ADeletableListCell#updateItem(java.lang.Object,
     *      boolean)
     */
    @Override
    protected void updateItem(T item, boolean empty)
    {
        // getItem still returns the old item here; without this removal a reused cell would keep
        // reacting to a model it no longer shows.
        if(getItem() != null)
        {
            ((APropertyModel)getItem()).removePropertyChangeListener("connectionChange", getListenerConnectionChange());
        }

        try
        {
            super.updateItem(item, empty);

            // Empty cells skip the hook, so title and subtitle are not reset by this method.
            if (!empty)
            {
                updateItemImpl(item);
            }

            // Replacing the list content fires the list listener. That listener forwards removals
            // and additions to the registered listeners and redraws the notification state. An
            // empty cell, or an item without notifications, ends with no notifications.
            notifications().setAll(item instanceof NotificationHolder ? ((NotificationHolder) item).notifications() : FXCollections.observableArrayList());
        } catch (Throwable e)
        {
            // Any failure, including one from a subclass hook, is printed and the connection setup
            // below still runs.
            e.printStackTrace();
        }

        try
        {
            if(item != null && item instanceof AGeneralTransferModel)
            {
                // The status label becomes the subtitle graphic only while it has no parent, so it
                // is placed once per cell.
                if(getLabelConnectionStatus().getParent() == null)
                {
                    getPaneTitleSubtitle().subtitleGraphicProperty().set(getLabelConnectionStatus());
                }

                connectionStatusChangeProperty().unbind();
                // Subtracting up to 200000 ms at random keeps the value unlikely to equal the last
                // one, so the listener fires and shows the new item's status; with a current time
                // of 1,000,000 and a random value of 0.5, the value set is 900,000.
                connectionStatusChangeProperty().set(System.currentTimeMillis() - (long) (Math.random() * 200000L)) ;
                ((APropertyModel)item).addPropertyChangeListener("connectionChange", getListenerConnectionChange());
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    protected void updateItemImpl(T item)
    {
        // A bound property throws when set, so each property is unbound before its value is
        // written.
        getPaneTitleSubtitle().titleProperty().unbind();
        getPaneTitleSubtitle().titleProperty().set(item == null ? "" : item.getName());

        getPaneTitleSubtitle().subtitleProperty().unbind();
        if(item != null && item instanceof APropertyModel)
        {
            getPaneTitleSubtitle().subtitleProperty().set(item == null ? "" : ((APropertyModel) item).getDescription());
        }
    }

    /**
     * The tooltip helper's array is read with index 0 as warning text and index 1 as error text;
     * each non-empty entry sets its flag on the label.
     */
    protected void updateNotifications()
    {
        String[] rgstr = null;
        boolean fWarning = false;
        boolean fError = false;
        {
            rgstr = CorbitClientUtil.createNotificationTooltip(notifications());
            fWarning = rgstr != null && rgstr.length > 0 && rgstr[0] != null && rgstr[0].length() > 0;
            fError = rgstr != null && rgstr.length > 1 && rgstr[1] != null && rgstr[1].length() > 0;
        }

        getLabelNotification().warningProperty().set(fWarning);
        getLabelNotification().errorProperty().set(fError);

        // A tooltip needs at least two entries and puts error text before warning text: {"W", "E"}
        // gives "EW". A one-entry array can set the warning flag but never shows a tooltip.
        if(rgstr != null && rgstr.length > 1 && ((rgstr[0] != null && rgstr[0].length() > 0) || (rgstr[1] != null && rgstr[1].length() > 0)))
        {
            setTooltip(new Tooltip(new StringBuilder(rgstr[1] != null && rgstr[1].length() > 0 ? rgstr[1] : "").append(rgstr[0] != null && rgstr[0].length() > 0 ? rgstr[0] : "").toString()));
        }
        else
        {
            setTooltip(null);
        }

        // The pane is emptied on every call and refilled only when a warning or error exists, so
        // it stays empty otherwise.
        getPaneNotification().getChildren().clear();

        if(fWarning || fError)
        {
            getPaneNotification().getChildren().add(getPaneNotificationContent());
        }
    }
}
