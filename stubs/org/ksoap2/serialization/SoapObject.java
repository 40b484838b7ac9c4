// Stand-in for ksoap2-android SoapObject (not served here): only the members this app calls.
// A named, namespaced element with ordered properties (name -> value) and attributes; used both
// for requests (written by SoapSerializationEnvelope) and for parsed responses.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapObject implements KvmSerializable {

    protected final String namespace;
    protected final String name;
    protected final List<PropertyInfo> properties = new ArrayList<>();
    protected final Map<String, Object> attributes = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.type = value == null ? null : value.getClass();
        info.value = value;
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    public SoapObject addAttribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    @Override
    public void setProperty(int index, Object value) {
        properties.get(index).setValue(value);
    }

    /** The value of the first property with this name; throws when there is none. */
    public Object getProperty(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return getProperty(index);
    }

    public boolean hasProperty(String name) {
        return indexOf(name) >= 0;
    }

    public String getPropertyAsString(int index) {
        Object value = getProperty(index);
        return value == null ? null : value.toString();
    }

    /** The named property's value, or defaultValue when it is absent or empty (nil). */
    public Object getPropertySafely(String name, Object defaultValue) {
        int index = indexOf(name);
        Object value = index < 0 ? null : getProperty(index);
        return value == null ? defaultValue : value;
    }

    /** The text of a simple (primitive) property, or "" when absent, nil or complex. */
    public String getPrimitivePropertyAsString(String name) {
        int index = indexOf(name);
        if (index < 0) {
            return "";
        }
        Object value = getProperty(index);
        if (value == null || value instanceof SoapObject) {
            return "";
        }
        return value.toString();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
        PropertyInfo p = properties.get(index);
        info.name = p.name;
        info.namespace = p.namespace;
        info.type = p.type;
        info.value = p.value;
    }

    private int indexOf(String name) {
        for (int i = 0; i < properties.size(); i++) {
            if (name != null && name.equals(properties.get(i).name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(name)).append('{');
        for (PropertyInfo p : properties) {
            sb.append(p.name).append('=').append(p.getValue()).append("; ");
        }
        return sb.append('}').toString();
    }
}
