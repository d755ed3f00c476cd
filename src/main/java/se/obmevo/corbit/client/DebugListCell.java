/*
 * Renders a LogRecord as a list cell with time, message and error labels whose style classes
 * follow the record's level. When the record carries a throwable, the cell adds an error icon and
 * a stack-trace tooltip. A record whose message is "ux.separator" shows a separator instead, and
 * empty cells show nothing.
 */
package se.obmevo.corbit.client;

import java.util.logging.LogRecord;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import se.obmevo.fx.BTooltip;
import se.obmevo.fx.LFXUtil;
import se.obmevo.util.CommonUtil;

public class DebugListCell extends ListCell<LogRecord>
{

   private HBox                      mpnlContent;

   private Label                     mlblTime;

   private Label                     mlblMessage;

   private Label                     mlblError;

   private Tooltip                   mtooltip;

   /**
    * One separator per cell, shown for separator records in place of the label row.
    */
   private Separator                 mseparator = new Separator();

   public DebugListCell()
   {
      mlblTime = new Label();
      mlblTime.getStyleClass().add("debug-time");
      mlblMessage = new Label();
      mlblMessage.getStyleClass().add("debug-message");
      mlblError = new Label();
      mlblError.getStyleClass().add("debug-error");

      mpnlContent = new HBox();
      mpnlContent.setSpacing(5);
      mpnlContent.getChildren().addAll(mlblTime, mlblMessage, mlblError);

      setGraphic(mpnlContent);

      BTooltip.register(this);
   }

   /**
    * Reuses one Tooltip per cell and fills it with the throwable's localized message, a blank
    * line, and one "   * " line per stack frame. With no throwable the text stays empty and null
    * is returned, so no tooltip shows.
    */
   private Tooltip getTooltip(LogRecord item)
   {
      if (mtooltip == null)
      {
         mtooltip = new Tooltip();
      }

      final StringBuffer strE = new StringBuffer();

      if (item.getThrown() != null)
      {
         StackTraceElement[] rgstack = item.getThrown().getStackTrace();

         strE.append("").append(item.getThrown().getLocalizedMessage()).append("");

         strE.append("\n\n");

         // A null stack trace array gives zero loop passes.
         for (int i = 0; i < ((rgstack == null) ? 0 : rgstack.length); i++)
         {
            strE.append("   * ").append(rgstack[i].toString()).append("\n");
         }

         strE.append("");
      }

      if (strE.isEmpty())
      {
         return null;
      }

      mtooltip.setText(strE.toString());

      return mtooltip;
   }

   private void setUser(String message)
   {
      mlblMessage.setText(message);
   }

   @Override
   protected void updateItem(LogRecord item, boolean empty)
   {
      super.updateItem(item, empty);

      // Empty cells drop the graphic; a reused cell gets mpnlContent back in the branch below.
      if (empty)
      {
         setGraphic(null);
      }
      else
      {
         if ("ux.separator".equals(item.getMessage()))
         {
            setGraphic(mseparator);
            setTooltip(null);
         }
         else
         {
            setGraphic(mpnlContent);

            // setAll replaces the starting "debug-time" class. A WARNING record, for example, gets
            // the classes "debug-warning" and "time", and the message and error labels follow the
            // same pattern.
            mlblTime.getStyleClass().setAll("debug-" + item.getLevel().getName().toLowerCase(), "time");
            mlblTime.setText(CommonUtil.getTime(item.getMillis(), "HH:mm:ss"));

            mlblMessage.getStyleClass().setAll("debug-" + item.getLevel().getName().toLowerCase(), "message");
            mlblMessage.setText(item.getMessage());

            mlblError.getStyleClass().setAll("debug-" + item.getLevel().getName().toLowerCase(), "error");
            // This label shows getMessage, while the tooltip uses getLocalizedMessage.
            mlblError.setText((item.getThrown() == null) ? "" : item.getThrown().getMessage());
            mlblError.setGraphic((item.getThrown() == null) ? null : LFXUtil.createCircleIconPane(16, "error"));

            setTooltip((item == null) ? null : getTooltip(item));
         }
      }
   }

}
