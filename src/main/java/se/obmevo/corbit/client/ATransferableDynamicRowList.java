/*
 * Keeps a list of transfer registrations in step with the rows of a dynamic row list. Each added
 * row gets one shared change listener, through the addRowListener hook and on its index property,
 * and, if a setup pane was given, is registered as a transfer component keyed by the row prefix
 * plus its index. Removing a row detaches the listener and unregisters its input. After every add
 * or remove, and whenever a watched row value or index changes, updateRowUID rewrites every
 * tracked input's reference UID and display text from the row's current index.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

import se.obmevo.fx.DynamicRowList;
import se.obmevo.fx.IRowItem;

public abstract class ATransferableDynamicRowList<T extends IRowItem> extends DynamicRowList<T>
{
   private ChangeListener<? super Object> mlistenerRowChanged;
   private ACorbitTransferableSetupPane<?> mpnlSetup;
   private List<TransferableInputNode> mlstTransferNode;
   
   public ATransferableDynamicRowList(ACorbitTransferableSetupPane<?> pnlSetup)
   {
      super(null);
      // Rows are built by the subclass's createRow, which receives this list as the owner.
      rowFactoryProperty().set(owner -> createRow(owner));
      mpnlSetup = pnlSetup;
   }
   
   /**
    * Hook that is empty by default; subclasses attach the given listener to row properties whose
    * changes should refresh UIDs and names, and must detach the same ones in removeRowListener.
    */
   protected void addRowListener(T row, ChangeListener<Object> listenerRowChanged)
   {
      // Void.
   }
   
   protected abstract T createRow(DynamicRowList<T> owner);
   
   /**
    * One listener instance, created on first use, is shared by all rows, so the instance passed to
    * removeListener in itemsRemoved is the same one itemsAdded attached.
    */
   private ChangeListener<? super Object> getListenerRowChanged() 
   {
      if(mlistenerRowChanged == null)
      {
         mlistenerRowChanged = new ChangeListener<Object>() {
            @Override
            public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
               updateRowUID();
            }
         };
      }
      return mlistenerRowChanged;
   }

   protected ACorbitTransferableSetupPane<?> getSetupPane() {
      return mpnlSetup;
   }

   protected abstract String getTransferName(TransferableInputNode input);
   
   protected abstract String getTransferRowPrefix();
   
   protected abstract Node getTransferSourceNode(T row);
   
   @Override
   protected void itemsAdded(List<? extends T> lst)
   {
      super.itemsAdded(lst);
      TransferableInputNode input = null;
      for(T row : lst)
      {
         addRowListener(row, getListenerRowChanged());
         row.indexProperty().addListener(getListenerRowChanged());
         if(getSetupPane() != null)
         {
            // The key is prefix plus index, e.g. prefix "row" and index 2 gives "row2"; the row
            // itself is cast to Node, so row items must be Nodes, and a null result leaves the row
            // untracked.
            input = CorbitClientUtil.registerGeneralTransferComponent(getTransferSourceNode(row), getSetupPane(), getTransferRowPrefix() + row.getIndex(), (Node) row);
            if(input != null) 
            {
               transferNodes().add(input);
            }
         }
      }
      updateRowUID();
   }
   
   @Override
   protected void itemsRemoved(List<? extends T> lst)
   {
      super.itemsRemoved(lst);
      for(T row : lst)
      {
         removeRowListener(row, getListenerRowChanged());
         row.indexProperty().removeListener(getListenerRowChanged());
         // Matches the input whose node equals the removed row; the loop breaks right after the
         // removal because continuing to iterate the ArrayList after remove could throw
         // ConcurrentModificationException.
         for(TransferableInputNode input : transferNodes())
         {
            if(input.getInputNode().getNode().equals(row))
            {
               transferNodes().remove(input);
               CorbitClientUtil.unregisterTransferComponent(input);
               break;
            }
         }
      }
      updateRowUID();
   }
   
   protected void removeRowListener(T row, ChangeListener<Object> listenerRowChanged)
   {
      // Void.
   }

   
   /**
    * Every tracked node is cast to IRowItem, so only rows may be registered; a row that moved to
    * index 3 with prefix "row" gets UID "row3".
    */
   private void updateRowUID()
   {
      for(TransferableInputNode input : transferNodes())
      {
         input.getInputNode().setInputReferenceUID(getTransferRowPrefix() + ((IRowItem) input.getInputNode().getNode()).getIndex());
         input.getInputNode().setText(getTransferName(input));
      }
   }

   private List<TransferableInputNode> transferNodes() 
   {
      if(mlstTransferNode == null)
      {
         mlstTransferNode = new ArrayList<TransferableInputNode>();
      }
      return mlstTransferNode;
   }
}
