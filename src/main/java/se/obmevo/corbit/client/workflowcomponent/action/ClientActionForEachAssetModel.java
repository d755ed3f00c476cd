package se.obmevo.corbit.client.workflowcomponent.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.WorkflowMapHolderClient;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachAssetModel;
import se.obmevo.core.NotificationChangeListener;
import se.obmevo.core.NotificationData;
import se.obmevo.core.NotificationType;
import se.obmevo.util.TextUtil;

/**
 * Represents a Client version for the ForEach Asset Action
 */
public class ClientActionForEachAssetModel extends ActionForEachAssetModel implements WorkflowMapHolderClient
{
  /** Serial Version UID */
  private static final long serialVersionUID = 1;

  /** List with all the Children for the action */
  private transient List<IWComponentModel> lstChild;

  /** NotificationChangeListener listening to the Children of this Action */
  private transient NotificationChangeListener mlistenerChildNotification;

  /**
   * Called when notifications are added to a child of the WorkflowMap. Adds copies of them to the notificationsList of
   * this Action.
   * 
   * @param lstData {@link NotificationData}
   */
  protected void childNotificationAdded(List<? extends NotificationData> lstData)
  {
    List<NotificationData> lstAdd = new ArrayList<>();

    for (NotificationData notification : lstData)
    {
      // Each copy gets the child's UID followed by a random UUID. For example, "abc" becomes "abc"
      // plus 36 more characters. This keeps copies from colliding and lets removal find them by
      // prefix.
      lstAdd.add(new NotificationData(notification.getType(), getName() + " - " + notification.getSource(), notification.getText(),
          notification.getUID() + UUID.randomUUID().toString()));
    }

    // Adding and firing happen under the list's lock, so listeners are told about exactly what was
    // added.
    synchronized (notifications())
    {
      notifications().addAll(lstAdd);
      fireNotificationsAdded(lstAdd);
    }
  }

  /**
   * Called when notifications are removed from a child of the WorkflowMap. Removes all the NotificationData Objects that
   * are connected to them.
   * 
   * @param lstData {@link NotificationData}
   */
  protected void childNotificationRemoved(List<? extends NotificationData> lstData)
  {
    // Matches are collected first and removed afterwards, so the list is not changed while it is
    // being iterated.
    List<NotificationData> lstDelete = new ArrayList<>();

    // Loop through all removed NotificationData objects
    outerloop: for (NotificationData notification : lstData)
    {
      // Loop through all currently present NotificationData objects
      for (NotificationData notificationPresent : notifications())
      {
        // Add item to removal list if UIDs matches
        if (notificationPresent.getUID().startsWith(notification.getUID()))
        {
          lstDelete.add(notificationPresent);
          // Only the first copy whose UID starts with the removed UID is taken, so each removed
          // child notification removes one copy.
          continue outerloop;
        }
      }
    }

    synchronized (notifications())
    {
      notifications().removeAll(lstDelete);
      fireNotificationsRemoved(lstDelete);
    }

    lstDelete = null;
  }

  /**
   * Returns the List with all the Children for the WorkflowMap.
   * 
   * @return List<IWComponentModel>
   */
  private List<IWComponentModel> getChildren()
  {
    // The field is transient, so it is null after deserialization as well as before first use.
    if (lstChild == null)
    {
      lstChild = new ArrayList<IWComponentModel>();
    }

    return lstChild;
  }

  /**
   * Returns the client variant of the Class name
   * 
   * @return String
   */
  @Override
  public String getClientTypeName()
  {
    return TextUtil.get("actionType-forEachAsset");
  }

  /**
   * Returns the NotificationChangeListener listening to the Children of this Action.
   * 
   * @return {@link NotificationChangeListener}
   */
  private NotificationChangeListener getListenerChildNotification()
  {
    // One shared instance, so the listener removed from old children is the same object that was
    // added to them.
    if (mlistenerChildNotification == null)
    {
      mlistenerChildNotification = new NotificationChangeListener() {

        @Override
        public void notificationsAdded(List<? extends NotificationData> lst)
        {
          childNotificationAdded(lst);
        }

        @Override
        public void notificationsRemoved(List<? extends NotificationData> lst)
        {
          childNotificationRemoved(lst);
        }

      };
    }

    return mlistenerChildNotification;
  }

  /**
   * Updates all the Notifications for this WorkflowMap. The notificationsList is cleared and re-populated.
   */
  protected void updateNotifications()
  {
    // Find doubles in the WorkflowMap
    Set<String> lstVIIDDouble = CorbitClientUtil.getVIIDDoubles(getWorkflowMap().getWorkflowItemIDs());

    IWComponentModel modT = null;
    List<NotificationData> lst = new ArrayList<>();
    NotificationData data = null;

    // Check old setup of workflowList is still used
    if (!getWorkflowMap().getModelProperty("xmllist-workflowComponentList", "").isEmpty())
    {
      // Map-level warnings are rebuilt on every update rather than tracked through child
      // listeners.
      data = new NotificationData(NotificationType.WARNING, getName(), TextUtil.get("tooltip.warning.workflowMapOldSetup"), null);
      lst.add(data);
    }

    // Add warning about duplicate VIIDs
    if (lstVIIDDouble != null && !lstVIIDDouble.isEmpty())
    {
      data = new NotificationData(NotificationType.WARNING, getName(), TextUtil.get("tooltip.warning.workflowMapMultipleVIID"),
          null);
      lst.add(data);
    }

    // Remove and clear current list of children
    for (IWComponentModel mod : getChildren())
    {
      // Detach from the previous children first; otherwise a child dropped from the map would keep
      // forwarding its notifications here.
      mod.removeNotificationChangeListener(getListenerChildNotification());
    }

    getChildren().clear();

    // Loop through each child and add all notifications
    for (WorkflowComponentIDModel child : getWorkflowMap().getWorkflowItemIDs())
    {
      // Gets the child
      modT = CorbitWorkflowComponentUtil.getWorkflowComponentUtil().getModelWithVCID(child.getVCID());

      // VCIDs with no loaded model are skipped and get neither a listener nor copied
      // notifications.
      if (modT != null)
      {
        modT.addNotificationChangeListener(getListenerChildNotification());
        getChildren().add(modT);
        // Add all notification from the child
        for (NotificationData notification : modT.notifications())
        {
          // Copies get fresh random suffixes on every update, so their UIDs differ from earlier
          // copies of the same notification.
          lst.add(new NotificationData(notification.getType(), getName() + " - " + notification.getSource(), notification.getText(),
              notification.getUID() + UUID.randomUUID().toString()));
        }
      }
    }

    synchronized (notifications())
    {
      // Remove all old notification from the action
      fireNotificationsRemoved(notifications());
      // The live list has just been handed to listeners as the removed items, so it is cleared
      // only after they have been notified.
      notifications().clear();

      // Add the updated list of notifications
      notifications().addAll(lst);
      fireNotificationsAdded(lst);
    }

    lstVIIDDouble = null;
    data = null;
    lst = null;
  }

  /**
   * Calls the backendsaver for the WorkflowMap
   */
  @Override
  public void workflowMapHolderSave()
  {
    CorbitClientUtil.saveWorkflowComponentToBackend(this);
  }

}
