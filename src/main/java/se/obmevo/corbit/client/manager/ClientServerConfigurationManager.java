/*
 * Holds client-side copies of server configuration entries, each a key with a value and a default
 * value, and exposes each entry through two JavaFX StringProperty objects reached through static
 * methods on one lazily created instance. For every key the instance keeps a
 * KeyValueDefaultValueModel among the base manager's data models, plus a value property and a
 * default-value property in two maps. Property-change listeners on each model copy later "value"
 * and "defaultValue" events into those properties. valueProperty and defaultValueProperty build an
 * entry on first request, while infoSet and propertySet update models with a matching key or build
 * the entry. Every build and update locks on the data-model collection.
 */
package se.obmevo.corbit.client.manager;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.KeyValueDefaultValueModel;

public class ClientServerConfigurationManager extends AClientModelManager<KeyValueDefaultValueModel>
{
    /**
     * Created lazily by getInstance. Every static method works on this single instance.
     */
    private static ClientServerConfigurationManager minstance;
    /**
     * Both maps are keyed by configuration key and always gain an entry for a key together, in the
     * same locked block that adds its model.
     */
    private Map<String, StringProperty>             mmapPropValue;
    private Map<String, StringProperty>             mmapPropDefaultValue;

    /**
     * Returns the default-value property for strKey and builds the whole entry (model, both
     * properties and both listeners) when it is absent. The lookup is repeated inside the lock, so
     * a caller that lost a race to build the entry returns the one already built.
     */
    public static StringProperty defaultValueProperty(String strKey)
    {
        StringProperty propD = getInstance().getDefaultValueProperties().get(strKey);
        if (propD == null)
        {
            synchronized (getInstance().getDataModels())
            {
                propD = getInstance().getDefaultValueProperties().get(strKey);
                if (propD != null)
                {
                    return propD;
                }
                KeyValueDefaultValueModel mod = new KeyValueDefaultValueModel();
                mod.setKey(strKey);
                getInstance().getDataModels().add(mod);
                final StringProperty prop = new SimpleStringProperty()
                {
                };
                // The listener looks up the value property by key when an event fires, so it
                // reaches the property stored by the put below rather than a captured reference.
                mod.addPropertyChangeListener("value", e ->
                {
                    getInstance().getValueProperties()
                            .get(strKey)
                            .set(e.getNewValue().toString());
                });
                // Seeds the property from the new model directly; the listeners only carry later
                // changes.
                prop.set(mod.getValue());
                getInstance().getValueProperties()
                        .put(strKey, prop);
                propD = new SimpleStringProperty()
                {
                };
                mod.addPropertyChangeListener("defaultValue", e ->
                {
                    getInstance().getDefaultValueProperties()
                            .get(strKey)
                            .set(e.getNewValue().toString());
                });
                propD.set(mod.getDefaultValue());
                getInstance().getDefaultValueProperties()
                        .put(strKey, propD);
            }

        }
        return propD;
    }

    private Map<String, StringProperty> getDefaultValueProperties()
    {
        if (mmapPropDefaultValue == null)
        {
            mmapPropDefaultValue = new HashMap<>();
        }
        return mmapPropDefaultValue;
    }

    /**
     * Creates the instance on first use.
     */
    private static ClientServerConfigurationManager getInstance()
    {
        if (minstance == null)
        {
            minstance = new ClientServerConfigurationManager();
        }
        return minstance;
    }

    /**
     * Access the value for send value id.
     *
     * @param strID
     * @return null if no value i available.
     */
    public static String getValue(String strID)
    {
        // Reads through valueProperty, so asking for an unknown ID first creates an entry for it
        // and returns that new model's initial value.
        return valueProperty(strID).get();
    }

    private Map<String, StringProperty> getValueProperties()
    {
        if (mmapPropValue == null)
        {
            mmapPropValue = new HashMap<>();
        }
        return mmapPropValue;
    }

    /**
     * Sets strNewValue on every model whose key equals strKey, or builds a new entry holding it;
     * strOldValue is not read. Existing properties follow through the "value" listener attached
     * when their entry was built.
     */
    public static void infoSet(String strKey,
                               String strOldValue,
                               String strNewValue)
    {
        synchronized (getInstance().getDataModels())
        {
            // The loop does not stop at the first match, so every model that shares the key is
            // updated.
            boolean fSet = false;
            for (KeyValueDefaultValueModel mod : getInstance().getDataModels())
            {
                if (mod.getKey().equals(strKey))
                {
                    fSet = true;
                    mod.setValue(strNewValue);
                }
            }
            // A new model gets its key and value before the listeners are attached, so both
            // properties are seeded directly from the model rather than through events.
            if (!fSet)
            {
                KeyValueDefaultValueModel mod = new KeyValueDefaultValueModel();
                mod.setKey(strKey);
                mod.setValue(strNewValue);
                getInstance().getDataModels().add(mod);
                final StringProperty prop = new SimpleStringProperty()
                {
                };
                mod.addPropertyChangeListener("value", e ->
                {
                    getInstance().getValueProperties()
                            .get(strKey)
                            .set(e.getNewValue().toString());
                });
                prop.set(mod.getValue());
                getInstance().getValueProperties()
                        .put(strKey, prop);
                final StringProperty propD = new SimpleStringProperty()
                {
                };
                mod.addPropertyChangeListener("defaultValue", e ->
                {
                    getInstance().getDefaultValueProperties()
                            .get(strKey)
                            .set(e.getNewValue().toString());
                });
                propD.set(mod.getDefaultValue());
                getInstance().getDefaultValueProperties()
                        .put(strKey, propD);
            }
        }

    }

    /**
     * Works like infoSet but also writes strDefaultValue to matching or newly built models;
     * strOldValue is not read.
     */
    public static void propertySet(String strKey,
                                   String strOldValue,
                                   String strNewValue,
                                   String strDefaultValue)
    {
        synchronized (getInstance().getDataModels())
        {

            boolean fSet = false;
            for (KeyValueDefaultValueModel mod : getInstance().getDataModels())
            {
                if (mod.getKey()
                        .equals(strKey))
                {
                    fSet = true;
                    mod.setValue(strNewValue);
                    mod.setDefaultValue(strDefaultValue);
                }
            }
            if (!fSet)
            {
                KeyValueDefaultValueModel mod = new KeyValueDefaultValueModel();
                mod.setKey(strKey);
                mod.setValue(strNewValue);
                mod.setDefaultValue(strDefaultValue);
                getInstance().getDataModels().add(mod);
                final StringProperty prop = new SimpleStringProperty()
                {
                };
                mod.addPropertyChangeListener("value", e ->
                {
                    getInstance().getValueProperties()
                            .get(strKey)
                            .set(e.getNewValue().toString());
                });
                prop.set(mod.getValue());
                getInstance().getValueProperties()
                        .put(strKey, prop);
                final StringProperty propD = new SimpleStringProperty()
                {
                };
                mod.addPropertyChangeListener("defaultValue", e ->
                {
                    getInstance().getDefaultValueProperties()
                            .get(strKey)
                            .set(e.getNewValue()
                                    .toString());
                });
                propD.set(mod.getDefaultValue());
                getInstance().getDefaultValueProperties()
                        .put(strKey, propD);
            }
        }
    }

    /**
     * Returns the value property for strKey, building the full entry on first request with the
     * same locked re-check as defaultValueProperty.
     */
    public static StringProperty valueProperty(String strKey)
    {
        StringProperty prop = getInstance().getValueProperties().get(strKey);
        if (prop == null)
        {
            synchronized (getInstance().getDataModels())
            {
                prop = getInstance().getValueProperties().get(strKey);
                if (prop != null)
                {
                    return prop;
                }
                KeyValueDefaultValueModel mod = new KeyValueDefaultValueModel();
                mod.setKey(strKey);
                getInstance().getDataModels().add(mod);
                prop = new SimpleStringProperty()
                {
                };
                // For example, a later setValue("x") on this model reaches this listener, which
                // sets the mapped value property to "x".
                mod.addPropertyChangeListener("value", e ->
                {
                    getInstance().getValueProperties()
                            .get(strKey)
                            .set(e.getNewValue()
                                    .toString());
                });
                prop.set(mod.getValue());
                getInstance().getValueProperties()
                        .put(strKey, prop);
                final StringProperty propD = new SimpleStringProperty()
                {
                };
                mod.addPropertyChangeListener("defaultValue", e ->
                {
                    getInstance().getDefaultValueProperties()
                            .get(strKey)
                            .set(e.getNewValue()
                                    .toString());
                });
                propD.set(mod.getDefaultValue());
                getInstance().getDefaultValueProperties()
                        .put(strKey, propD);
            }
        }
        return prop;
    }
}
