/*
 * Maps each layout type to one prebuilt layout component, so that a type ID string can be turned
 * back into its enum constant. Each constant builds its component, usually wrapped around a fresh
 * model, once, when the enum is first loaded, and that single instance is returned on every
 * getComponent call. parse compares a given string with each constant's ID, which is read from the
 * component's layout type ID. A new component kind therefore needs a constant here whose component
 * reports a distinct ID, or parse cannot find it.
 */
package se.obmevo.corbit.client.workflow;

import se.obmevo.corbit.client.layout.component.CorbitLayoutFTPActionConnection;
import se.obmevo.corbit.client.layout.component.CorbitLayoutFTPSourceConnection;
import se.obmevo.corbit.client.layout.component.CorbitLayoutGrid;
import se.obmevo.corbit.client.layout.component.CorbitLayoutGridCell;
import se.obmevo.corbit.client.layout.component.CorbitLayoutLabel;
import se.obmevo.corbit.client.layout.component.CorbitLayoutMacroBrowseFolderTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutMacroTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutRoot;
import se.obmevo.corbit.client.layout.component.CorbitLayoutTextArea;
import se.obmevo.corbit.client.layout.component.CorbitLayoutTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutToggleSwitch;
import se.obmevo.corbit.client.layout.model.CorbitLayoutFTPActionConnectionModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutFTPSourceConnectionModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutGridCellModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutGridModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutLabelModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutMacroBrowseFolderTextFieldModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutMacroTextFieldModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutTextAreaModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutTextFieldModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutToggleSwitchModel;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.fx.layout.component.ALayoutComponent;

public enum LayoutComponentType {
    /**
     * The component objects are created once per constant and shared by every caller, so state set
     * on them is seen everywhere.
     */
    FTP_ACTION_CONNECTION(new CorbitLayoutFTPActionConnection(new CorbitLayoutFTPActionConnectionModel())),
    FTP_SOURCE_CONNECTION(new CorbitLayoutFTPSourceConnection(new CorbitLayoutFTPSourceConnectionModel())),
    GRID(new CorbitLayoutGrid(new CorbitLayoutGridModel())),
    GRID_CELL(new CorbitLayoutGridCell(new CorbitLayoutGridCellModel())),
    LABEL(new CorbitLayoutLabel(new CorbitLayoutLabelModel())),
    MACRO_BROWSE_FOLDER_TEXT_FIELD(new CorbitLayoutMacroBrowseFolderTextField(new CorbitLayoutMacroBrowseFolderTextFieldModel())),
    MACRO_TEXT_FIELD(new CorbitLayoutMacroTextField(new CorbitLayoutMacroTextFieldModel())),
    /**
     * ROOT is the only constant whose component is built without a model argument.
     */
    ROOT(new CorbitLayoutRoot()),
    TEXT_AREA(new CorbitLayoutTextArea(new CorbitLayoutTextAreaModel())),
    TEXT_FIELD(new CorbitLayoutTextField(new CorbitLayoutTextFieldModel())),
    TOGGLE_SWITCH(new CorbitLayoutToggleSwitch(new CorbitLayoutToggleSwitchModel())),
  ;

    /**
     * Scans the constants in declaration order and returns the first whose ID equals strID. For a
     * null or unknown ID it returns null, since equals(null) is false. If two components ever
     * reported the same ID, the one declared earlier would win.
     */
    public static LayoutComponentType parse(String strID) {
        for (LayoutComponentType data : LayoutComponentType.values()) {
            if (data.getID().equals(strID) == true) {
                return data;
            }
        }
        return null;
    }

    private ALayoutComponent<? extends ILayoutComponentModel> mcmp;

    private LayoutComponentType(ALayoutComponent<? extends ILayoutComponentModel> cmp) {
        mcmp = cmp;
    }

    public ALayoutComponent<? extends ILayoutComponentModel> getComponent() {
        return mcmp;
    }

    /**
     * The ID is read from the component on each call, not stored in the enum, so parse depends on
     * what getLayoutTypeID returns.
     */
    public String getID() {
        return getComponent().getLayoutTypeID();
    }
}
