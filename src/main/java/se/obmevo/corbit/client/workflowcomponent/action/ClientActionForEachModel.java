package se.obmevo.corbit.client.workflowcomponent.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.WorkflowMapHolderClient;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachModel;
import se.obmevo.core.NotificationChangeListener;
import se.obmevo.core.NotificationData;
import se.obmevo.core.NotificationType;
import se.obmevo.util.TextUtil;

/**
 * Represents a Client version for the ForEach Action
 */
public class ClientActionForEachModel extends ActionForEachModel implements WorkflowMapHolderClient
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
      // Each copy's UID is the child UID plus a random UUID. For example, "abc" becomes "abc" plus
      // 36 more characters. Copies stay unique across children and can be matched by prefix on
      // removal.
      lstAdd.add(new NotificationData(notification.getType(), getName() + " - " + notification.getSource(), notification.getText(),
          notification.getUID() + UUID.randomUUID().toString()));
    }

    // Adding and firing happen under the list's lock, so listeners see exactly the added items.
    synchronized (notifications())
    {
      notifications().addAll(lstAdd);
      fireNotificationsAdded(lstAdd);
    }
  }

  /**
   * Called when notifications are removed from a child of the WorkflowMap. Removes all the NotificationData objects that
   * are connected to them.
   * 
   * @param lstData {@link NotificationData}
   */
  protected void childNotificationRemoved(List<? extends NotificationData> lstData)
  {
    // Matches are gathered first and removed afterwards, so the list is not modified while it is
    // iterated.
    List<NotificationData> lstDelete = new ArrayList<>();

    outerloop: for (NotificationData notification : lstData)
    {
      for (NotificationData notificationPresent : notifications())
      {
        if (notificationPresent.getUID().startsWith(notification.getUID()))
        {
          lstDelete.add(notificationPresent);
          // Only the first copy whose UID starts with the removed UID is taken, so one removed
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
    return TextUtil.get("actionType-forEach");
  }

  /**
   * Returns the NotificationChangeListener listening to the Children of this Action.
   * 
   * @return NotificationChangeListener {@link NotificationChangeListener}
   */
  private NotificationChangeListener getListenerChildNotification()
  {
    // One shared instance, so removal from old children uses the same object that was added to
    // them.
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

    List<NotificationData> lst = new ArrayList<>();
    NotificationData data = null;
    IWComponentModel modT = null;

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

    for (IWComponentModel mod : getChildren())
    {
      // Detach from the previous children first, or a child dropped from the map would keep
      // forwarding notifications here.
      mod.removeNotificationChangeListener(getListenerChildNotification());
    }

    getChildren().clear();

    // Loop through each child and add all notifications
    for (WorkflowComponentIDModel child : getWorkflowMap().getWorkflowItemIDs())
    {
      modT = CorbitWorkflowComponentUtil.getWorkflowComponentUtil().getModelWithVCID(child.getVCID());

      // VCIDs with no loaded model are skipped and get neither a listener nor copied
      // notifications.
      if (modT != null)
      {
        modT.addNotificationChangeListener(getListenerChildNotification());
        getChildren().add(modT);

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
      // Remove all old notifications
      fireNotificationsRemoved(notifications());
      // The live list has just been passed to listeners as removed, so it is cleared only after
      // they have been notified.
      notifications().clear();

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

  /**
   * Sets the XML used for initialisation
   * 
   * @param el xml element
   */
  @Override
  public void setXML(Element el)
  {
    // Delegates to the superclass with no client-specific handling of the XML.
    super.setXML(el);
  }

  /**
   * Returns XML representation of the Model
   * 
   * @return root element
   * @throws IOException
   */
  @Override
  public Element toXML() throws IOException
  {
    return super.toXML();
  }

}
