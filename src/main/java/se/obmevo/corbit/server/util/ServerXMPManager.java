/*
 * Keeps one combined observable list of XMP property definitions, built from two source lists:
 * custom entries mirrored from the server's custom XMP manager, and default entries built from the
 * XMPUtil tables. List-change listeners on the custom and default lists forward every addition and
 * removal into the combined list, so code only edits the source lists and lookups only read the
 * combined one. The constructor first registers a listener on the custom manager, then copies its
 * current models, then loads the defaults. Lookups scan the combined list linearly while holding
 * its lock, and custom edits hold the custom list's lock.
 */
package se.obmevo.corbit.server.util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.manager.ServerManagerListener;
import se.obmevo.xmp.IXMPManager;
import se.obmevo.xmp.IXMPModel;
import se.obmevo.xmp.XMPDataType;
import se.obmevo.xmp.XMPUtil;

/**
 * The server implementation of the XMP manager.
 *
 */
public class ServerXMPManager implements IXMPManager {

    /* server manager delegate */
    private ObjectProperty<ServerManagerDelegate> mpropServerManagerDelegate = null;

    /* list of XMP data */
    private ObservableList<IXMPModel> mlstXMPData = null;

    /* list of custom XMP data */
    private ObservableList<XMPModel> mlstXMPDataCustom = null;

    /* list of default XMP data */
    private ObservableList<XMPModel> mlstXMPDataDefault = null;


    /**
     * Creates the XMP manager, filled with the custom and the default XMP entries.
     */
    public ServerXMPManager() {
        // add listener to custom manager
        CorbitServer.getCustomXMPManager().addManagerListener(new ServerManagerListener<XMPModel>() {

            @Override
            public void managerDataAdded(XMPModel mod) {
                // Adds and changes share one path: updateCustom decides whether the model is new
                // or already listed.
                updateCustom(mod);
            }

            @Override
            public void managerDataChanged(XMPModel mod) {
                updateCustom(mod);
            }

            @Override
            public void managerDataRemoved(XMPModel mod) {
                // Removing from the custom list fires its change listener, which also drops the
                // model from the combined list.
                synchronized (xmpCustom()) {
                    xmpCustom().remove(mod);
                }
            }
        });

        // add all
        for (XMPModel data : CorbitServer.getCustomXMPManager().getDataModels()) {
            updateCustom(data);
        }

        // add all default
        loadDefaultXMP();
    }


    @Override
    public ObservableList<IXMPModel> allXMP() {
        // Created lazily, so the custom and default list listeners can write into it whenever they
        // are first fired.
        if (mlstXMPData == null) {
            mlstXMPData = FXCollections.observableArrayList();
        }
        return mlstXMPData;
    }

    public ServerManagerDelegate getDelegate() {
        return serverManagerDelegateProperty().get();
    }

    public String getNamespaceURIForPrefix(String strPrefix) {
        // The first entry whose prefix matches wins; with no match the result is the empty string,
        // not null.
        synchronized (allXMP()) {
            for (IXMPModel modTmp : allXMP()) {
                if (modTmp.getPrefix().equals(strPrefix)) {
                    return modTmp.getNamespaceURI();
                }

            }
        }
        return "";
    }

    @Override
    public XMPModel getXMP(String strProperty) {
        synchronized (allXMP()) {
            for (IXMPModel modTmp : allXMP()) {
                // Matches on the combined prefix-and-name string, the same value loadDefaultXMP
                // stores as each default entry's name.
                if (modTmp.getPrefixAndName().equals(strProperty)) {
                    return (XMPModel) modTmp;
                }

            }
        }
        return null;
    }


    @Override
    public XMPModel getXMP(String strNamespace, String strProperty) {
        synchronized (allXMP()) {
            for (IXMPModel modTmp : allXMP()) {
                // Both the namespace URI and the bare property name must match, so equal property
                // names under different namespaces stay distinct.
                if (modTmp.getNamespaceURI().equals(strNamespace) && modTmp.getPropertyName().equals(strProperty)) {
                    return (XMPModel) modTmp;
                }

            }
        }
        return null;
    }

    /**
     * Loads the default XMP.
     */
    private void loadDefaultXMP() {
        XMPModel mod = null;
        // Each row of XMP_VALUES describes one property: column 0 is the namespace URI, 1 the
        // property name, 3 the human-readable name and 4 the value type; column 2 is not read
        // here.
        int iM = XMPUtil.XMP_VALUES.length;
        for (int i = 0; i < iM; i++) {
            mod = new XMPModel();
            mod.setCustomField(false);
            mod.setNamespaceURI(XMPUtil.XMP_VALUES[i][0]);
            // The namespace URI is the key for the human name, prefix and schema class maps, so it
            // must be set before these three lookups.
            mod.setNamespaceHuman(XMPUtil.XMP_NS_URI_HUMAN.get(mod.getNamespaceURI()));
            mod.setPrefix(XMPUtil.XMP_NS_URI_PREFIX.get(mod.getNamespaceURI()));
            mod.setPropertyName(XMPUtil.XMP_VALUES[i][1]);
            mod.setPropertyHumanName(XMPUtil.XMP_VALUES[i][3]);
            mod.setValueType(XMPDataType.parse(XMPUtil.XMP_VALUES[i][4]));
            mod.setSchemaClass(XMPUtil.XMP_NS_URI_SCHEMA_CLASS.get(mod.getNamespaceURI()));
            // Set last because getPrefixAndName depends on the prefix and property name set above.
            mod.setName(mod.getPrefixAndName());

            // Each add fires the default list's listener separately, so the entry appears in the
            // combined list right away.
            xmpDefault().add(mod);
        }
    }

    public XMPModel removeItem(String strVCID, int iUserID)
            throws SQLException, TransformerException, IOException {
        // The user id is not used; removal goes only by VCID.
        return removeItemInternally(strVCID);
    }


    /**
     * Removes the item with the given VCID internally.
     *
     * @param String VCID
     *
     * @return XMP model removed
     */
    protected XMPModel removeItemInternally(String strVCID) {
        synchronized (xmpCustom()) {
            for (XMPModel modTmp : xmpCustom()) {
                // Returning right after the remove ends the for-each loop, which would otherwise
                // go on over a list changed while it was being iterated.
                if (modTmp.getVCID().equals(strVCID)) {
                    getDelegate().log(Level.INFO, "Removes item ", modTmp);
                    xmpCustom().remove(modTmp);
                    return modTmp;
                }
            }
        }

        // Reached when no custom entry has the VCID; the caller gets null rather than an
        // exception.
        getDelegate().log(Level.WARNING, "Removal of item with VCID ", strVCID, " failed. No item found!");
        return null;
    }

    public ObjectProperty<ServerManagerDelegate> serverManagerDelegateProperty() {
        if (mpropServerManagerDelegate == null) {
            // Built on first use with a delegate named "xmp"; every log call in this class goes
            // through it.
            mpropServerManagerDelegate =
                    new SimpleObjectProperty<>(this, "server manager delegate",
                            new ServerManagerDelegate("xmp"));
        }
        return mpropServerManagerDelegate;
    }

    @Override
    public XMPModel updateItem(IXMPModel mod,
            int iUserID) throws SQLException, TransformerException,
                    IOException {

        return (XMPModel) mod;
    }

    /**
     * Updates the given custom XMP entry is it already exists, adds it otherwise.
     *
     * @param XMPModel
     */
    protected void updateCustom(XMPModel mod) {
        synchronized (xmpCustom()) {
            boolean fExists = false;
            for (XMPModel modTmp : xmpCustom()) {

                // An existing match is updated in place by copying the new model's XML into it, so
                // the object already held in the lists keeps its identity and no change event is
                // fired.
                if (modTmp.equals(mod)) {
                    fExists = true;

                    try {
                        // log
                        getDelegate().log(Level.INFO, "Updates item ", mod);

                        modTmp.setXML(mod.toXML());
                    } catch (IOException e) {
                        // An IOException is only printed; the entry counts as existing, so the new
                        // model is not added as a duplicate.
                        e.printStackTrace();
                    }

                    break;
                }
            }

            if (!fExists) {
                getDelegate().log(Level.INFO, "Adds item ", mod);
                xmpCustom().add(mod);
            }
        }
    }


    /**
     * Returns the custom XMP data list.
     *
     * @return ObservableList&lt;XMPModel&gt;
     */
    public ObservableList<XMPModel> xmpCustom() {
        if (mlstXMPDataCustom == null) {
            mlstXMPDataCustom = FXCollections.observableArrayList();
            // The listener is attached when the list is created, so every later change to the
            // custom list reaches the combined list.
            mlstXMPDataCustom.addListener(new ListChangeListener<XMPModel>() {

                @Override
                public void onChanged(
                        javafx.collections.ListChangeListener.Change<? extends XMPModel> c) {
                    synchronized (allXMP()) {
                        while (c.next()) {
                            // Each change step may carry both added and removed items; additions
                            // are applied first, then removals, using the combined list's
                            // equality-based removeAll.
                            allXMP().addAll(c.getAddedSubList());
                            allXMP().removeAll(c.getRemoved());
                        }
                    }
                }
            });
        }
        return mlstXMPDataCustom;
    }

    /**
     * Returns the default XMP data list.
     *
     * @return ObservableList&lt;XMPModel&gt;
     */
    public ObservableList<XMPModel> xmpDefault() {
        if (mlstXMPDataDefault == null) {
            mlstXMPDataDefault = FXCollections.observableArrayList();
            mlstXMPDataDefault.addListener(new ListChangeListener<XMPModel>() {

                @Override
                public void onChanged(
                        javafx.collections.ListChangeListener.Change<? extends XMPModel> c) {
                    while (c.next()) {
                        allXMP().addAll(c.getAddedSubList());
                        allXMP().removeAll(c.getRemoved());
                    }
                }
            });
        }
        return mlstXMPDataDefault;
    }
}
