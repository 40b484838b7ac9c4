// Stand-in for ksoap2-android PropertyInfo (not served here): only the members this app calls,
// plus value/namespace the envelope reads. Describes one property: name, type, value.
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class<Integer> INTEGER_CLASS = Integer.class;

    public String name;
    public String namespace;
    /** A Class, or a type name given as a String. */
    public Object type;
    protected Object value;

    public PropertyInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
