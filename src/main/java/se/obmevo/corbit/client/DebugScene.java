/*
 * Collects LogRecord entries in a DebugListView, echoes each one to the console, and lets the user
 * export the list to a timestamped text file or clear it. The static factories build records at
 * fixed levels. debug() prints a record and then queues it onto the JavaFX thread, unless the
 * scene is limited to logging while its window is visible. clear(), debug() and separate() all
 * change the list through Platform.runLater, so they can be called from threads other than the FX
 * thread. The root pane, the scroll pane and the list view are built lazily on first access and
 * then reused.
 */
package se.obmevo.corbit.client;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import se.obmevo.fx.LBorderPane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.util.FXFileUtil;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.FileUtil;
import se.obmevo.util.TextUtil;

public class DebugScene extends AppScene
{
    private LBorderPane mpnlRoot;
    private ScrollPane mscroll;
    private DebugListView mlst;
    private String mstrID;
    private boolean mfOnlyDebugIfVisible;
    
    /**
     * When fOnlyDebugIfVisible is true, records are still printed but are only added to the list
     * while the window exists and is showing.
     */
    public DebugScene(String strID, boolean fOnlyDebugIfVisible)
    {
        super(new AppMenuRoot(CorbitClientUtil.createMenuBarDebug(), null, false, false), false);
        mstrID = strID;
        mfOnlyDebugIfVisible = fOnlyDebugIfVisible;
        // getPaneRoot builds the whole layout on its first call, including the scroll pane and the
        // list view behind it.
        setRoot(getPaneRoot());
    }
    
    public void clear()
    {
        Platform.runLater(() -> {
            getView().getItems().clear();
        });
    }
    
    public static LogRecord createErrLogRecord(final String strMessage)
    {
        return createErrLogRecord(strMessage, null);
    }

    public static LogRecord createErrLogRecord(final String strMessage, final Throwable e)
    {
        return createLogRecord(Level.SEVERE, strMessage, e);
    }
    
    public static LogRecord createFineLogRecord(final String strMessage)
    {
        return createLogRecord(Level.FINE, strMessage, null);
    }
    
    public static LogRecord createInfoLogRecord(final String strMessage)
    {
        return createLogRecord(Level.INFO, strMessage, null);
    }
    
    /**
     * e may be null, which leaves the record without a throwable; debug() relies on that to choose
     * between standard output and standard error.
     */
    public static LogRecord createLogRecord(final Level level, final String strMessage, final Throwable e)
    {
        LogRecord rec = new LogRecord(level, strMessage);
        rec.setThrown(e);
        return rec;
    }
    
    public static LogRecord createWarningLogRecord(final String strMessage, final Throwable e)
    {
        return createLogRecord(Level.WARNING, strMessage, e);
    }
    
    public void debug(LogRecord rec)
    {
        // Console output always happens first, whatever the visibility flag. Records carrying a
        // throwable go to stderr followed by its stack trace.
        if (rec.getThrown() != null)
        {
            System.err.println(format(rec));
            rec.getThrown().printStackTrace();
        }
        else
        {
            System.out.println(format(rec));
        }
        // With the flag false, every record is listed. With the flag true, records logged while
        // the window is absent or hidden never reach the list, so they are missing from later
        // exports too.
        if (!mfOnlyDebugIfVisible  || (getWindow() != null && getWindow().isShowing()))
        {
            Platform.runLater(() -> {
                getView().getItems().add(rec);
            });
        }
    }

    private void exportToFile(File file) throws IOException
    {
        // The header, stamped with the current time, is the first write and the only one that
        // passes false; each record then follows on its own line.
        FileUtil.writeFile(file.toPath(), new StringBuilder(String.valueOf(CommonUtil.getTime("yyyy-MM-dd HH:mm:ss "))).append(" - Debug export").toString(), false);
        for (LogRecord rec: getView().getItems())
        {
            // The "ux.separator" records that separate() adds become a dashed line instead of a
            // timestamped entry.
            if ("ux.separator".equals(rec.getMessage()))
            {
                FileUtil.writeFile(file.toPath(), "\n----------------------------------------", true);
            }
            else
            {
                FileUtil.writeFile(file.toPath(), "\n", true);
                FileUtil.writeFile(file.toPath(), CommonUtil.getTime(rec.getMillis(), "yyyy-MM-dd HH:mm:ss"), true);
                FileUtil.writeFile(file.toPath(), "\t", true);
                FileUtil.writeFile(file.toPath(), rec.getMessage(), true);
                // Only the throwable's message is exported, not its stack trace.
                if (rec.getThrown() != null)
                {
                    FileUtil.writeFile(file.toPath(), new StringBuilder("\n\t\tException:\n\t\t").append(rec.getThrown().getMessage()).toString(), true);
                }
            }
        }
    }
    
    /**
     * Builds the console form: the record's time as HH:mm:ss, padding spaces, then the raw
     * message. The throwable is left out, because debug() prints its stack separately.
     */
    private String format(LogRecord rec)
    {
        StringBuffer str = new StringBuffer();
        str.append(CommonUtil.getTime(rec.getMillis(), "HH:mm:ss   "));
        str.append(rec.getMessage());
        return str.toString();
    }
    
    private LBorderPane getPaneRoot()
    {
        if (mpnlRoot == null)
        {
            mpnlRoot = new LBorderPane();
            mpnlRoot.setCenter(getScroll());

            HBox pnlButton = new HBox();
            pnlButton.setSpacing(13);
            pnlButton.setAlignment(Pos.CENTER_RIGHT);
            
            Button btnExport = new Button();
            btnExport.setGraphic(LFXUtil.createCircleIconPane(16, 16, new String[]{"export"}));
            btnExport.setOnAction(evt -> {
                File file = FXFileUtil.browseForFolder(getWindow(), TextUtil.get("export"), null);
                // A null result from the folder dialog writes nothing. Otherwise the file name
                // carries the current time down to the second, so two exports in the same second
                // get the same name.
                if (file != null)
                {
                    file = new File(file,  new StringBuilder("Corbit-debug-export-").append(CommonUtil.getTime("yyyy-MM-dd-HHmmss")).append(".txt").toString());
                    try
                    {
                        exportToFile(file);
                    }
                    catch (IOException e)
                    {
                        // Write failures are printed to stderr and shown to the user, and any
                        // part already written is removed.
                        e.printStackTrace();
                        file.delete();
                        Alert alert = new Alert(Alert.AlertType.ERROR, e.getLocalizedMessage());
                        alert.initOwner(getWindow());
                        alert.showAndWait();
                    }
                }
            });

            Button btnClear = new Button();
            btnClear.setGraphic(LFXUtil.createCircleIconPane(16, 16, new String[]{"clear"}));
            btnClear.setOnAction(evt -> {
                clear();
            });

            pnlButton.getChildren().addAll(btnExport, btnClear);
            
            // The button bar sits in an AnchorPane. An empty LBorderPane is pinned 13 px from the
            // top-left, and the buttons are pinned 13 px from the right with 8 px above and below.
            AnchorPane pnlB = new AnchorPane();
            pnlB.getStyleClass().addAll("setup-button-container");
            
            LBorderPane pnlDB = new LBorderPane();
            pnlB.getChildren().add(pnlDB);

            pnlB.getChildren().add(pnlButton);

            AnchorPane.setLeftAnchor(pnlDB, 13.0);
            AnchorPane.setTopAnchor(pnlDB, 13.0);

            AnchorPane.setRightAnchor(pnlButton, 13.0);
            AnchorPane.setTopAnchor(pnlButton, 8.0);
            AnchorPane.setBottomAnchor(pnlButton, 8.0);

            mpnlRoot.setBottom(pnlB);
        }
        return mpnlRoot;
    }
    
    private ScrollPane getScroll()
    {
        if (mscroll == null)
        {
            mscroll = new ScrollPane();
            mscroll.getStyleClass().addAll("setup-scroll");
            mscroll.setContent(getView().getList());
            // Fitting both width and height makes the list fill the scroll pane instead of keeping
            // its preferred size.
            mscroll.setFitToWidth(true);
            mscroll.setFitToHeight(true);
        }
        return mscroll;
    }

    public DebugListView getView()
    {
        if (mlst == null)
        {
            mlst = new DebugListView();
        }
        return mlst;
    }

    /**
     * Adds a marker record at Level.ALL with the message "ux.separator". Unlike debug(), it
     * ignores the visibility flag and prints nothing to the console; exportToFile writes it as a
     * dashed line.
     */
    public void separate()
    {
        Platform.runLater(() -> {
            getView().getItems().add(createLogRecord(Level.ALL, "ux.separator", null));
        });
    }

}
