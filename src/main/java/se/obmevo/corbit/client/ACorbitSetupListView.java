/*
 * Base list view for editing property models. It is fed either by a client model manager's live
 * list or by a given observable list. Items are sorted by name, ignoring case. Delete and
 * duplicate act on the current selection and go through ServerBridge's common instance instead of
 * editing the list. postInit sets the button texts and, when a notification node is supplied,
 * rebuilds the top area each time that node's visibility changes.
 */
package se.obmevo.corbit.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.xml.transform.TransformerException;

import se.obmevo.core.APropertyModel;
import se.obmevo.core.AVersionModel;
import se.obmevo.fx.ASetupListView;
import se.obmevo.fx.ASetupPane;
import se.obmevo.util.TextUtil;

public abstract class ACorbitSetupListView<T extends APropertyModel> extends ASetupListView<T> {
    public ACorbitSetupListView(AClientModelManager<?> manager){
        this(manager,null);
    }
    public ACorbitSetupListView(AClientModelManager<?> manager, Callback<T, ASetupPane<?>> setupPaneFactory){
        // Passes no data to the superclass and then installs the manager's list through an
        // unchecked cast, so the manager's model type must match T.
        super(null,setupPaneFactory,true);
        setDataList((ObservableList<T>) manager.getDataModels());
    }
    public ACorbitSetupListView(ObservableList<? extends T> lstDataSource, boolean fSortedAndFiltered){
        super((ObservableList<T>) lstDataSource,fSortedAndFiltered);
    }
    public ACorbitSetupListView(ObservableList<T> lstDataSource, Callback<T, ASetupPane<?>> setupPaneFactory ){
        super(lstDataSource,setupPaneFactory,false);
    }
    public ACorbitSetupListView(Callback<T, ASetupPane<?>> setupPaneFactory){
        super(null,setupPaneFactory,false);
        initText();
    }


    @Override
    protected SortedList<? extends T> createSortedList(ObservableList<? extends T> lstDataSource) {
        SortedList<? extends T> lst =  super.createSortedList(lstDataSource);
        // compareToIgnoreCase puts "alpha" before "Beta", although a plain compareTo would put
        // "Beta" first.
        lst.setComparator(new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return lst;
    }


    protected void deleteImpl(ObservableList<T> items) {
        ServerBridge.getCommonInstance().doDelete(items);
    }

    protected void deleteSelected(){
        // With one item selected the dialog shows only the single-item question. With several, the
        // plural question is followed by CorbitClientUtil's pretty list of the selected items, so
        // three selections show the "reallyDeleteItems" text plus the three names.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                (getPaneList().getSelectionModel().getSelectedItems().size() == 1 ?  TextUtil.get("reallyDeleteItem") : TextUtil.get("reallyDeleteItems") +CorbitClientUtil.getPrettyList(getPaneList().getSelectionModel().getSelectedItems())),
                ButtonType.OK, ButtonType.CANCEL);
        alert.setHeaderText("");
        alert.setTitle(TextUtil.get("confirmDelete"));
        // The dialog is owned by this view's window, so the view must already be shown in a scene.
        alert.initOwner( this.getScene().getWindow());
        Optional<ButtonType> result = alert.showAndWait();
        // Deletion happens only on OK; Cancel or closing the dialog does nothing. The live
        // selection list is handed to deleteImpl.
        result
            .filter(response -> response == ButtonType.OK)
            .ifPresent(response -> {deleteImpl(getPaneList().getSelectionModel().getSelectedItems());});
    }


    /**
     * The default copy comes from createCopy; subclasses can override this to build copies
     * differently.
     */
    protected T duplicate(T item) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, IOException{
        return (T) item.createCopy();
    }

    /**
     * Each selected item is copied, renamed by appending a space and the copySuffix text, and
     * saved through ServerBridge. A failure on one item is printed, and the loop continues with
     * the next.
     */
    protected void duplicateSelected(){
        T itemCopy = null;
        for (T item : getPaneList().getSelectionModel().getSelectedItems()){
            try {
                itemCopy = duplicate(item);
                itemCopy.setName(item.getName() + " "  + TextUtil.get("copySuffix"));
                ServerBridge.getCommonInstance().doSave(itemCopy);
            } catch (InstantiationException | IllegalAccessException | IOException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Compares VCIDs across the view's items and skips any item that is not an AVersionModel. The
     * first match is scrolled to and becomes the only selection; with no match, the scroll
     * position and selection stay as they were.
     */
    public void highlightItem(AVersionModel mod){
        int iM = getItemCount();

        for (int i=0; i<iM;i++){
            if (getItems().get(i) instanceof  AVersionModel && ((AVersionModel) getItems().get(i)).getVCID().equals(mod.getVCID())){
                getPaneList().scrollTo(i);
                getPaneList().getSelectionModel().clearAndSelect(i);
                break;
            }

        }
    }

    protected void initText(){

        textAddProperty().set(TextUtil.get("addNew"));
        textCancelProperty().set(TextUtil.get("cancel"));
        textDeleteProperty().set(TextUtil.get("delete"));

        textDuplicateProperty().set(TextUtil.get("duplicate"));
        textEditProperty().set(TextUtil.get("edit"));
        textNoSortingDefinedProperty().set(TextUtil.get("noSortingDefined"));

        textSaveProperty().set(TextUtil.get("save"));
        // The search prompt is set empty instead of taking a text entry.
        textSearchPromptProperty().set("");
        textSearchProperty().set(TextUtil.get("search"));
        textSortingProperty().set(TextUtil.get("sorting"));
    }

    /**
     * Returns null by default, which leaves the top area as the superclass built it; override to
     * add a node under the filter pane.
     */
    protected Node notificationNode(){
        return null;
    }
    @Override
    protected void postInit() {
        super.postInit();
        initText();
        if (notificationNode() != null){
            setTop(null);
            // The binding depends only on the visibleProperty of the node returned at this point.
            // Each visibility change builds a new VBox with 8 px spacing that holds the filter
            // pane and, only while the node is visible, the notification node.
            topProperty().bind(Bindings.createObjectBinding(()->{
                VBox vb =  new VBox(8, getPaneFilter());
                if (notificationNode().isVisible()){
                    vb.getChildren().add(notificationNode());
                }
                return vb;
            }, notificationNode().visibleProperty()));
        }
    }

    public void setDataList(ObservableList<T> lstDataSource){
        setItems(lstDataSource);
    }
}
