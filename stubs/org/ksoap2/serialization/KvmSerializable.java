// Stand-in for ksoap2-android KvmSerializable (not served here): the interface this app's
// classes implement so the envelope can write (and read) them property by property.
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    /** Fills info (name, type, namespace) for the property at index. */
    @SuppressWarnings("rawtypes")
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
