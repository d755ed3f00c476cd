/*
 * Keeps an observable list of versioned models in step with incoming data and tells registered
 * ClientManagerListeners about adds, removals and updates. change() looks for an equal model in
 * the list: if it finds one it copies the incoming properties onto it when the version is not
 * older, and if it finds none it adds the incoming model; remove() and close() take items out. The
 * list listener set up in the constructor feeds the itemAdded and itemRemoved hooks, while the
 * doAdd, doRemove and doUpdate methods fire the listener events. Every mutating method here locks
 * on the list object itself.
 */
package se.obmevo.corbit.client;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.event.EventListenerList;

import se.obmevo.core.IVersionModel;

public abstract class AClientModelManager<T extends IVersionModel>  implements Closeable{
    private ObservableList<T> mlstData;
    protected transient EventListenerList mlistenerList;
    private boolean mfRun;

    public AClientModelManager(){
        // The listener is attached to whatever list createDataModels returns, because
        // getDataModels creates the list on its first call.
        getDataModels().addListener(new ListChangeListener<T>() {

            @Override
            public void onChanged(ListChangeListener.Change<? extends T> c) {
                while (c.next()){
                    // A replace reports both wasRemoved and wasAdded, so its removed items reach
                    // itemRemoved before its added items reach itemAdded. Update
                    // changes from the extractor match neither branch and are ignored.
                    if (c.wasRemoved()){
                        for (T item : c.getRemoved()){
                            itemRemoved(item);
                        }
                    }
                    if (c.wasAdded()){
                        for (T item : c.getAddedSubList()){
                            itemAdded(item);
                        }
                    }
                }
            }
        });
    }

    public void addClientManagerListener(ClientManagerListener<T> listener){
        getListenerList().add(ClientManagerListener.class, listener);
    }
    protected void addDataModels(List<T> lstData){
        for (T mod : lstData){
            doAddDataModel(mod);
        }
    }
    /**
     * Matching uses the model's equals, not its VCID. If the stored version is 3, an incoming 3 or
     * 4 updates it in place, while an incoming 2 is dropped but still counts as found, so it is
     * not added. An exception while comparing or updating one entry is printed, and the loop goes
     * on to the next entry.
     */
    public void change(T data){
        synchronized (getDataModels()){
            boolean fAdded = false;
            for (T mod : getDataModels()){
                try {
                    if (mod.equals(data)){
                        fAdded = true;
                        // With >= an equal version applies its properties again, so a resend of
                        // the same version still fires dataModelUpdated.
                        if (data.getVersion() >= mod.getVersion()){
                            doUpdateDataModel(mod, data);
                        }
                        break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            if (!fAdded){
                doAddDataModel(data);
            }

        }
    }

    @Override
    public void close() {
        synchronized (getDataModels()){
            // Clearing sends one removal change, so itemRemoved runs for each model, but no
            // dataModelRemoved event reaches ClientManagerListeners.
            getDataModels().clear();
        }
    }

    protected ObservableList<T>  createDataModels(){
        // The extractor turns a change of any element's latestChangeTimeProperty into an update
        // change on the list.
        return FXCollections.observableArrayList( (mod)-> new Observable[]{mod.latestChangeTimeProperty() } );
    }
    protected void dataModelAdded(T modSource){

        modSource.latestChangeTimeProperty().addListener((o, oldV, newV)->{
        });
        fireDataModelAdded(modSource);
    }
    protected void dataModelRemoved(T modSource){
        fireDataModelRemoved(modSource);
    }
    protected void dataModelUpdated(T modSource){
        fireDataModelUpdated(modSource);
    }
    /**
     * itemAdded has already run inside the lock through the list listener. The dataModelAdded
     * event fires only after the lock is released.
     */
    protected void doAddDataModel(T data){
        synchronized (getDataModels()){
            getDataModels().add(data);
        }
        dataModelAdded(data);
    }
    protected void doRemoveDataModel(T data){
        synchronized (getDataModels()){
            // If no element equals data, the list stays unchanged, yet dataModelRemoved still
            // fires.
            getDataModels().remove(data);
        }
        dataModelRemoved(data);
    }
    /**
     * Builds a fresh map from the new model's keys, reading each value with a null default, and
     * applies it to the source model, which stays in the list. Code holding that instance
     * therefore sees the new values. Returns the source, not modNew.
     */
    protected T doUpdateDataModel(T modSource, T modNew){
        synchronized (getDataModels()) {
            Map<String,String> mapProperty = new HashMap<String, String>();
            String strVIID = modSource.getVIID();

            for (String strKey : modNew.getModelProperties().keySet()){
                mapProperty.put(strKey, modNew.getModelProperty(strKey,null));
            }
            // keep the existing instance id of the source model
            mapProperty.put("viid",strVIID);
            modSource.setModelProperties(mapProperty,true,false);
            dataModelUpdated(modSource);
            mapProperty = null;
        }
        return modSource;
    }

    protected void fireDataModelAdded(T mod){
        Object[] rglistener = getListenerList().getListenerList();
        // EventListenerList keeps class and listener pairs in one flat array, so an even index
        // holds the class and the next index holds the listener. For example, with two listeners
        // the length is 4 and i takes the values 0 and 2.
        for (int i=0; i<rglistener.length-1; i+=2){
            if (rglistener[i] == ClientManagerListener.class){
                ((ClientManagerListener<T>) rglistener[i+1]).dataModelAdded(mod);
            }
        }
        rglistener = null;
    }

    protected void fireDataModelRemoved(T mod){
        Object[] rglistener = getListenerList().getListenerList();
        for (int i=0; i<rglistener.length-1; i+=2){
            if (rglistener[i] == ClientManagerListener.class){
                ((ClientManagerListener<T>) rglistener[i+1]).dataModelRemoved(mod);
            }
        }
        rglistener = null;
    }

    protected void fireDataModelUpdated(T mod){
        Object[] rglistener = getListenerList().getListenerList();
        for (int i=0; i<rglistener.length-1; i+=2){
            if (rglistener[i] == ClientManagerListener.class){
                ((ClientManagerListener<T>) rglistener[i+1]).dataModelUpdated(mod);
            }
        }
        rglistener = null;
    }
    /**
     * The list is created lazily on first access, and that first access is not synchronized.
     */
    public ObservableList<T> getDataModels(){
        if (mlstData == null){
            mlstData = createDataModels();
        }
        return mlstData;
    }



    protected EventListenerList getListenerList(){
        if (mlistenerList == null){
            mlistenerList = new EventListenerList();
        }
        return mlistenerList;
    }

    /**
     * Returns the first model whose VCID equals the argument, or null if there is none.
     */
    public T getModelWithVCID(String strVCID){
        synchronized (getDataModels()){
            for (T mod : getDataModels()){
                if (mod.getVCID().equals(strVCID)){
                    return mod;
                }
            }
        }
        return null;
    }
    /**
     * Subclass hooks, called from the list listener while the mutating method here holds the
     * list's lock.
     */
    protected void itemAdded(T mod){}
    protected void itemRemoved(T mod){}
    protected void log(Level level, String strMessage){
        log(level,strMessage,null);
    }
    /**
     * Only the throwable's stack trace is printed; the level and message are not used.
     */
    protected void log(Level level, String strMessage, Throwable e){
        if (e != null){
            e.printStackTrace();
        }
    }
    public final void remove(T data){
        doRemoveDataModel(data);
    }
    public void removeClientManagerListener(ClientManagerListener<T> listener){
        getListenerList().remove(ClientManagerListener.class, listener);
    }


}
