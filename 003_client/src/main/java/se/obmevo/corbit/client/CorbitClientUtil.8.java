package se.obmevo.corbit.client;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import se.obmevo.corbit.client.broadcast.CorbitClientBroadcast;
import se.obmevo.corbit.client.login.LoginProgressPane;
import se.obmevo.corbit.client.manager.ClientServerConfigurationManager;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.core.AVersionModel;
import se.obmevo.fx.NavigatorItem;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.ui.LGUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class CorbitClientUtil {
    public static String BULLET = "•";
    public static String URL_USER_GUIDE = "http://docs.vendor-docs.example/manual/_LOCALE_/index.html";
    private static ObjectProperty<CorbitUserModel> mpropUser;
    private static StringProperty mpropServerVersion;
    private static DoubleProperty mpropServerVersionNumber;
    private static ObjectProperty<Date> mpropServerStartTime;
    private static long mlTimeDiff;
    private static StringProperty mpropServerUptimeText;
    private static Timer mtimerUpdate, mtimerPing;
    private static BooleanProperty mpropShowWorkflowErrorHandling;
    private static BooleanProperty mpropServerConnected;

    /**
     * Returns null when the save fails or the response holds no saved model. A failure also shows
     * a warning. The manager is updated only with the model parsed from the response; the argument
     * itself is never passed to it.
     */
    public static BucketModel saveSystemBucketToBackend(BucketModel mod) {
        CorbitServerResponse response = null;
        BucketModel modSaved = null;
        try {
            response = ServerBridge.getCommonInstance().doSave(mod);
            Element elMod = (Element)
                    StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
            if (elMod!=null) {
                modSaved = new BucketModel();
                modSaved.setXML(elMod);
                CorbitClientUtil.getSystemBucketManager().change(modSaved);
            }
            elMod = null;
        } catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
            AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveSystemBucketError", mod.getName(), e.getLocalizedMessage())).showWarning();
        }
        response = null;
        return modSaved;
    }

    public static CorbitUserModel saveUserToBackend(CorbitUserModel mod) {
        CorbitServerResponse response = null;
        CorbitUserModel modSaved = null;
        try {
            response = ServerBridge.getCommonInstance().doSave(mod);
            Element elMod = (Element)
                    StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
            if (elMod!=null) {
                modSaved = new CorbitUserModel();
                modSaved.setXML(elMod);
                CorbitClientUtil.getUserManager().change(modSaved);
            }
            elMod = null;
        } catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
            AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveUserError", mod.getName(), e.getLocalizedMessage())).showWarning();
        }
        response = null;
        return modSaved;
    }

    /**
     * The copy is created through the public no-argument constructor of the argument's runtime
     * class, so the subtype is kept. It is filled from the propertyModel element rather than from
     * the first child of savedModel.
     */
    public static IWComponentModel saveWorkflowComponentToBackend(IWComponentModel mod) {
        CorbitServerResponse response = null;
        IWComponentModel modSaved = null;
        try {
            response = ServerBridge.getCommonInstance().doSave(mod);
            modSaved = mod.getClass().getConstructor().newInstance();
            modSaved.setXML((Element)
                    StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/propertyModel", null, XPathConstants.NODE));
            CorbitClientUtil.getWComponentManager().change(modSaved);
        } catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException |
                InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException |
                SecurityException e)
        {
            AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveWorkflowComponentError", mod.getName(), e.getLocalizedMessage())).showWarning();
        }
        response = null;
        return modSaved;
    }

    public static WorkflowSetupModel saveWorkflowToBackend(WorkflowSetupModel mod, long lTempDelay) {
        CorbitServerResponse response = null;
        WorkflowSetupModel modSaved = null;
        try {
            // The caller's model loses its workflowComponentList before it is sent. This happens
            // even if the save then fails.
            mod.getWorkflowMap().setModelProperty("workflowComponentList", null, false);
            response = ServerBridge.getCommonInstance().doSave(mod);
            Element elMod = (Element)
                    StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
            if (elMod!=null) {
                modSaved = new WorkflowSetupModel();
                modSaved.setXML(elMod);
                CorbitClientUtil.getWorkflowSetupManager().change(modSaved);
            }
            elMod = null;
        } catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
            AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveWorkflowError", mod.getName(), e.getLocalizedMessage())).showWarning();
        }
        response = null;
        return modSaved;
    }

    /**
     * Starts as true, so the client counts as connected until the first ping, 20 s after startup.
     */
    public static BooleanProperty serverConnectedProperty() {
        if (mpropServerConnected==null) {
            mpropServerConnected = new SimpleBooleanProperty(null, "server connected", true);
        }
        return mpropServerConnected;
    }

    public static ObjectProperty<Date> serverStartTimeProperty() {
        if (mpropServerStartTime==null) {
            mpropServerStartTime = new SimpleObjectProperty<Date>();
        }
        return mpropServerStartTime;
    }

    public static long serverTimeDiff() {
        return mlTimeDiff;
    }

    public static StringProperty serverUptimeTextProperty() {
        if (mpropServerUptimeText==null) {
            mpropServerUptimeText = new SimpleStringProperty();
        }
        return mpropServerUptimeText;
    }

    public static StringProperty serverVersionProperty() {
        if (mpropServerVersion==null) {
            mpropServerVersion = new SimpleStringProperty();
        }
        return mpropServerVersion;
    }

    public static DoubleProperty serverVersionNumberProperty() {
        if (mpropServerVersionNumber == null) {
            mpropServerVersionNumber = new SimpleDoubleProperty();
            // Bound to serverVersionProperty, so the number is recomputed whenever the version
            // text changes and cannot be set directly.
            mpropServerVersionNumber.bind(Bindings.createDoubleBinding(() -> {
                String str = serverVersionProperty().get();
                double d = 1.0d;
                try {
                    /* keep the leading digits and the first dot of the version name */
                    StringBuffer strV = new StringBuffer();
                    boolean fDot = false;
                    int iM = str.length();
                    for (int i=0; i<iM; i++) {
                        if (str.charAt(i)=='.' && !fDot) {
                            strV.append(str.charAt(i));
                            fDot = true;
                        } else if (Character.isDigit(str.charAt(i))) {
                            strV.append(str.charAt(i));
                        } else {
                            break;
                        }
                    }
                    // Worked examples: "3.2.1" keeps "3.2" and gives 3.2; "12beta" gives 12.0. A
                    // leading non-digit such as "v3" or "-" leaves the buffer empty, so parsing
                    // throws and the default 1.0 is returned. A null version name throws as well
                    // and also gives 1.0.
                    d = Double.parseDouble(strV.toString());
                } catch (Exception ignored) {}
                return d;
            }, serverVersionProperty()));
        }
        return mpropServerVersionNumber;
    }

    /**
     * Every navigator item whose transfer type matches the model is shown and highlighted in turn,
     * so with several matches the last one stays visible. The edit dialog opens only when that
     * item's regular node is an ACorbitSetupListView.
     */
    public static void showItemInUX(AVersionModel mod, boolean fOpenEditDialog) {
        for (NavigatorItem nav: CorbitClientUtil.getMainPane().getItems()) {
            if (nav instanceof CorbitTransferableNavigatorItem && (((CorbitTransferableNavigatorItem) nav).getTransferType()==getTransferTypeForModel(mod))) {
                CorbitClientUtil.getMainPane().showContent(nav);
                ((CorbitTransferableNavigatorItem) nav).highlightItem(mod);
                if (fOpenEditDialog && ((CorbitTransferableNavigatorItem) nav).getRegularNode() instanceof ACorbitSetupListView) {
                    ((ACorbitSetupListView) ((CorbitTransferableNavigatorItem) nav).getRegularNode()).startEdit(mod, null);
                }
            }
        }
    }

    /**
     * A missing or empty locale falls back to "en", so the guide path becomes
     * "/manual/en/index.html". replaceAll treats its second argument as a replacement pattern, so
     * "$" or "\" inside a locale string would be interpreted rather than copied.
     */
    public static void showManual() {
        String strLocale = ServerBridge.getCommonInstance().getLocale();
        if (strLocale==null || strLocale.isEmpty()) {
            strLocale = "en";
        }
        LGUtil.showURL(URL_USER_GUIDE.replaceAll("_LOCALE_", strLocale));
        strLocale = null;
    }

    public static void showRestoreDialog(Window owner) {
        CorbitClientUtil.getPaneRestore().reset();
        CorbitClientUtil.getDialogRestore(owner).show();
    }

    /**
     * Starts as false until set elsewhere.
     */
    public static BooleanProperty showWorkflowErrorHandlingProperty() {
        if (mpropShowWorkflowErrorHandling==null) {
            mpropShowWorkflowErrorHandling = new SimpleBooleanProperty();
            mpropShowWorkflowErrorHandling.set(false);
        }
        return mpropShowWorkflowErrorHandling;
    }

    /**
     * A cancelled Timer cannot schedule tasks again. The fields are cleared so they never point at
     * timers that have already been cancelled.
     */
    public static void shutdown() {
        if (mtimerUpdate!=null) {
            mtimerUpdate.cancel();
            mtimerUpdate = null;
        }
        if (mtimerPing!=null) {
            mtimerPing.cancel();
            mtimerPing = null;
        }
        CorbitClientUtil.getWorkflowSetupManager().close();
        CorbitClientUtil.getWComponentManager().close();
        CorbitClientBroadcast.getInstance().stopBroadcastListen();
    }

    public static void startup(Element elServerInfo) {
        NodeList lstServerProp;
        Element elProp;
        try {
            // On failure the version becomes "-", which makes serverVersionNumberProperty fall
            // back to 1.0.
            CorbitClientUtil.serverVersionProperty().set((String)
                    StringUtil.getXPathResult(elServerInfo, "//server/@serverVersionName", null, XPathConstants.STRING));
        } catch (XPathExpressionException | IllegalArgumentException e) {
            CorbitClientUtil.serverVersionProperty().set("-");
        }
        try {
            lstServerProp = (NodeList)
                    StringUtil.getXPathResult(elServerInfo, "//server/properties/property", null, XPathConstants.NODESET);
            int iM = lstServerProp==null ? 0 : lstServerProp.getLength();
            for (int i = 0; i < iM; i++) {
                elProp = (Element) lstServerProp.item(i);
                // Each property element supplies its key attribute, its text content as the value,
                // and its default attribute. A DOM attribute that is absent is read as an empty
                // string.
                ClientServerConfigurationManager.propertySet(
                        elProp.getAttribute("key"),
                        null,
                        (String)
                                StringUtil.getXPathResult(elProp, ".", null, XPathConstants.STRING),
                        elProp.getAttribute("default"));
            }
        } catch (XPathExpressionException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        lstServerProp = null;
        elProp = null;
        try {
            CorbitUserModel user = new CorbitUserModel();
            user.setXML(
                    (Element) StringUtil.getXPathResult(elServerInfo, "//user/data/*[1]", null, XPathConstants.NODE));
            CorbitClientUtil.userProperty().set(user);
        } catch (XPathExpressionException | IllegalArgumentException e) {
            // Setting the user fires onUserChanged through the listener added in userProperty.
            CorbitClientUtil.userProperty().set(null);
        }
        try {
            // Worked example: if the client clock reads 1000500 ms when the server time parses to
            // 1000000 ms, the difference is 500 and the server time is the local time minus 500.
            // If the time or its format cannot be read, the previous difference is kept, which is
            // 0 before the first successful parse.
            String strServerCurrentTime = (String)
                    StringUtil.getXPathResult(elServerInfo, "//server/@currentTime", null, XPathConstants.STRING);
            SimpleDateFormat sdfCurrent = new SimpleDateFormat((String)
                    StringUtil.getXPathResult(elServerInfo, "//server/@currentTimeFormat", null, XPathConstants.STRING));
            /* serverTime = currentTimeMillis - serverTimeDiff */
            mlTimeDiff = System.currentTimeMillis()-sdfCurrent.parse(strServerCurrentTime).getTime();
            strServerCurrentTime = null;
            sdfCurrent = null;
        } catch (XPathExpressionException | IllegalArgumentException | ParseException ignored) {}
        try {
            CorbitClientUtil.licenseProperty().set(new LicenseInformation(
                    (String) StringUtil.getXPathResult(elServerInfo, "//server/@license-type", null, XPathConstants.STRING),
                    (String) StringUtil.getXPathResult(elServerInfo, "//server/@license-holder", null, XPathConstants.STRING),
                    (String) StringUtil.getXPathResult(elServerInfo, "//server/@license-demoEndTime", null, XPathConstants.STRING)));
        } catch (XPathExpressionException | IllegalArgumentException ignored) {}
        try {
            // The pattern must be applied before the start time below is parsed. If it cannot be
            // read, the parse uses whatever pattern the format already holds.
            CorbitClientUtil.getDateFormatStartTime().applyPattern(
                    (String) StringUtil.getXPathResult(elServerInfo, "//Statistics/StartTime/@format", null, XPathConstants.STRING));
        } catch (XPathExpressionException | IllegalArgumentException ignored) {}
        // Any failure here, including a parse error, leaves the start time at its previous value.
        try {
            CorbitClientUtil.serverStartTimeProperty().set(CorbitClientUtil.getDateFormatStartTime().parse(
                    (String)
                            StringUtil.getXPathResult(elServerInfo, "//Statistics/StartTime/@value", null, XPathConstants.STRING)));
        } catch(Exception ignored) {}

        /* connect to broadcast service */
        LoginProgressPane.setProgress(
                LoginProgressPane.LoginProgressState.INITIATE_BROADCAST,
                0,
                TextUtil.get("connectingToServerBroadcast")+"…");
        try {
            // The primary broadcast address uses the host of the servlet and the TCP port from the
            // server info. The backup below uses the text of the Broadcast element as its host.
            CorbitClientUtil.broadcastServerProperty().set("tcp://"+CorbitClientUtil.getHost(ServerBridge.getCommonInstance().getServlet())+":"+StringUtil.getXPathResult(elServerInfo, "//Broadcast/@portTCP", null, XPathConstants.STRING));
        } catch(Exception ignored) {
            CorbitClientUtil.broadcastServerProperty().set("");
        }
        try {
            CorbitClientUtil.broadcastServerBackupProperty().set("tcp://"+StringUtil.getXPathResult(elServerInfo, "//Broadcast", null, XPathConstants.STRING)+":"+StringUtil.getXPathResult(elServerInfo, "//Broadcast/@portTCP", null, XPathConstants.STRING));
        } catch(Exception ignored) {
            CorbitClientUtil.broadcastServerProperty().set("");
        }

        try {
            // The first uptime update runs after 1 s and then every 30 s. The task runs on the
            // timer thread, so the property is set through Platform.runLater.
            CorbitClientUtil.getTimerUpdate().schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        CorbitClientUtil.serverUptimeTextProperty().set(calculateServerUptime());
                    });
                }
            },1000,30000);
        } catch (Exception e) {
            System.err.println("Could not start update timer");
            e.printStackTrace();
        }

        try {
            // The first ping runs after 20 s and then every 10 s. The property is set directly on
            // the timer thread, so its listeners are notified on that thread.
            CorbitClientUtil.getTimerPing().schedule(new TimerTask() {
                @Override
                public void run() {
                    CorbitClientUtil.serverConnectedProperty().set(ServerBridge.getCommonInstance().doPing());
                }
            },20000,10000);
        } catch (Exception e) {
            System.err.println("Could not start update timer");
            e.printStackTrace();
        }

        // The broadcast connection is restarted only after both broadcast addresses have been set
        // above.
        CorbitClientBroadcast.getInstance().restartConnection();

        // System setup is loaded last. If it fails with a transform or I/O error, the client logs
        // out.
        try {
            loadSystemSetup();
        } catch (TransformerException | IOException e) {
            CorbitClient.logout(true);
        }
    }

    public static void unregisterTransferComponent(TransferableInputNode input) {
        TransferUtil.unregisterTransferableNode(input);
    }

    /**
     * If the response cannot be read by XPath, the previous license information is kept.
     */
    public static void updateLicense(String strLicense) {
        CorbitServerResponse response = null;
        response = ServerBridge.getCommonInstance().doUpdateLicense(strLicense);
        try {
            Element elRoot = response.getResponseBodyElement();
            CorbitClientUtil.licenseProperty().set(new LicenseInformation(
                    (String)
                            StringUtil.getXPathResult(elRoot, "//server/@license-type", null, XPathConstants.STRING),
                    (String)
                            StringUtil.getXPathResult(elRoot, "//server/@license-holder", null, XPathConstants.STRING),
                    (String)
                            StringUtil.getXPathResult(elRoot, "//server/@license-demoEndTime", null, XPathConstants.STRING)));
            elRoot = null;
        } catch (XPathExpressionException | IllegalArgumentException ignored) {}
        response = null;
    }

    private static ObjectProperty<CorbitUserModel> userProperty() {
        if (mpropUser==null) {
            mpropUser = new SimpleObjectProperty<CorbitUserModel>();
            mpropUser.addListener((o,oldV,newV) -> {
                CorbitClientUtil.onUserChanged(o,oldV,newV);
            });
        }
        return mpropUser;
    }

    /**
     * Each call builds a new SortedList. It is a live view over the manager's list, ordered by
     * name without regard to case. The same applies to the filter and source lists below.
     */
    public static SortedList<AWorkflowActionModel> wcActionList() {
        return new SortedList<AWorkflowActionModel>(CorbitClientUtil.getWComponentManager().actionList(), new Comparator<AWorkflowActionModel>() {
            @Override
            public int compare(AWorkflowActionModel o1, AWorkflowActionModel o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    public static ObservableList<AWorkflowFilterModel> wcFilterList() {
        return new SortedList<AWorkflowFilterModel>(CorbitClientUtil.getWComponentManager().filterList(), new Comparator<AWorkflowFilterModel>() {
            @Override
            public int compare(AWorkflowFilterModel o1, AWorkflowFilterModel o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    public static ObservableList<AWorkflowSourceModel> wcSourceList() {
        return new SortedList<AWorkflowSourceModel>(CorbitClientUtil.getWComponentManager().sourceList(), new Comparator<AWorkflowSourceModel>() {
            @Override
            public int compare(AWorkflowSourceModel o1, AWorkflowSourceModel o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * The map is saved and the warning is shown only when at least one component was actually
     * changed. Duplicate VIIDs that yield no fixed components cause neither a save nor a dialog.
     */
    public static void workflowMapCheckAndFix(WorkflowMapHolder mod) {
        Set<String> lstVIIDDouble =
                CorbitClientUtil.getVIIDDoubles(mod.getWorkflowMap().getWorkflowItemIDs());

        List<IWComponentModel> lstFix = new ArrayList<IWComponentModel>();
        StringBuffer strList = new StringBuffer();

        if (lstVIIDDouble.size()>0) {
            /* there's at least one duplicate VIID in the WorkflowMap */
            for (String strVIID: lstVIIDDouble) {
                /* return list of updated (fixed) components within workflow */
                lstFix.addAll(workflowMapFixDoubleVIID(mod, strVIID));
            }

            if (!lstFix.isEmpty()) {
                for (IWComponentModel modT: lstFix) {
                    // Each fixed component is listed on its own indented bullet line, for example
                    // "\n   • Name".
                    strList.append("\n   ").append(BULLET).append(" ").append(modT.getName());
                }
                CorbitClientUtil.workflowMapHolderSave(mod);
                AlertUtil.alert(
                        Alert.AlertType.WARNING,
                        TextUtil.get("dialogTitleWarning"),
                        TextUtil.get("dialogTextWorkflowMapDuplicateVIIDFixWithNames", strList.toString()),
                        ButtonType.OK);
            }
        }
        lstVIIDDouble = null;
    }

}
