// Stand-in for ksoap2-android SoapSerializationEnvelope (not served here): only the members this
// app calls. Writes a SoapObject (and KvmSerializable values) as the SOAP body and reads the
// response body back into SoapObject / SoapPrimitive values.
// dotNet = true: properties are written in the request's namespace (as its default namespace)
// and without xsi:type; otherwise properties carry no namespace and get an xsi:type attribute.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    /** "namespace|name" -> class, and back, for KvmSerializable types. */
    private final Map<String, Class<?>> classByType = new HashMap<>();
    private final Map<Class<?>, String[]> typeByClass = new HashMap<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void addMapping(String namespace, String name, Class<?> clazz) {
        String ns = namespace == null ? "" : namespace;
        classByType.put(ns + "|" + name, clazz);
        typeByClass.put(clazz, new String[]{ns, name});
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the response body; a received SoapFault is thrown. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (bodyIn instanceof KvmSerializable) {
            KvmSerializable body = (KvmSerializable) bodyIn;
            return body.getPropertyCount() == 0 ? null : body.getProperty(0);
        }
        return null;
    }

    @Override
    protected void writeBody(XmlSerializer xw) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            super.writeBody(xw);
            return;
        }
        SoapObject request = (SoapObject) bodyOut;
        String ns = nonNull(request.getNamespace());
        if (dotNet && !ns.isEmpty()) {
            xw.setPrefix("", ns);
        }
        xw.startTag(ns, request.getName());
        writeContent(xw, request, dotNet ? ns : "");
        xw.endTag(ns, request.getName());
    }

    /** Attributes and properties of a SoapObject or KvmSerializable (start tag already open). */
    private void writeContent(XmlSerializer xw, KvmSerializable obj, String childNs) throws IOException {
        if (obj instanceof SoapObject) {
            for (Map.Entry<String, Object> a : ((SoapObject) obj).attributes.entrySet()) {
                xw.attribute(null, a.getKey(), String.valueOf(a.getValue()));
            }
        }
        Hashtable<Object, Object> table = new Hashtable<>();
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            obj.getPropertyInfo(i, table, info);
            Object value = obj instanceof SoapObject ? info.getValue() : obj.getProperty(i);
            String ns = info.namespace != null ? info.namespace : childNs;
            writeProperty(xw, ns, info.name, value, info.type);
        }
    }

    private void writeProperty(XmlSerializer xw, String ns, String name, Object value, Object type)
            throws IOException {
        xw.startTag(ns, name);
        if (value == null) {
            xw.attribute(XSI, "nil", "true");
        } else if (value instanceof SoapObject) {
            SoapObject child = (SoapObject) value;
            String childNs = nonNull(child.getNamespace());
            writeContent(xw, child, dotNet ? (childNs.isEmpty() ? ns : childNs) : "");
        } else if (value instanceof KvmSerializable) {
            String[] mapped = typeByClass.get(value.getClass());
            if (!dotNet && mapped != null) {
                String prefix = mapped[0].isEmpty() ? null : xw.getPrefix(mapped[0], true);
                xw.attribute(XSI, "type", prefix == null ? mapped[1] : prefix + ":" + mapped[1]);
            }
            writeContent(xw, (KvmSerializable) value, dotNet ? ns : "");
        } else {
            String xsdType = dotNet ? null : xsdType(type instanceof Class ? (Class<?>) type : value.getClass());
            if (xsdType != null) {
                xw.attribute(XSI, "type", xw.getPrefix(XSD, true) + ":" + xsdType);
            }
            xw.text(value.toString());
        }
        xw.endTag(ns, name);
    }

    private static String xsdType(Class<?> c) {
        if (c == String.class) return "string";
        if (c == Integer.class || c == int.class) return "int";
        if (c == Long.class || c == long.class) return "long";
        if (c == Boolean.class || c == boolean.class) return "boolean";
        if (c == Double.class || c == double.class) return "double";
        if (c == Float.class || c == float.class) return "float";
        return null;
    }

    /**
     * Reads one element: text-only elements become SoapPrimitive (null when xsi:nil), elements
     * with children become SoapObject, or an instance of a mapped class named by xsi:type.
     */
    @Override
    protected Object readBody(XmlPullParser p) throws IOException, XmlPullParserException {
        String ns = p.getNamespace();
        String name = p.getName();
        boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
        Class<?> mapped = mappedClass(p, p.getAttributeValue(XSI, "type"));
        SoapObject obj = null;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String attrNs = p.getAttributeNamespace(i);
            if (!XSI.equals(attrNs)) {
                if (obj == null) {
                    obj = new SoapObject(ns, name);
                }
                obj.addAttribute(p.getAttributeName(i), p.getAttributeValue(i));
            }
        }
        boolean hasChildren = false;
        int type;
        while ((type = p.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                if (obj == null) {
                    obj = new SoapObject(ns, name);
                }
                hasChildren = true;
                PropertyInfo info = new PropertyInfo();
                info.namespace = p.getNamespace();
                info.name = p.getName();
                info.value = readBody(p);
                obj.addProperty(info);
            } else if (type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT
                    || type == XmlPullParser.ENTITY_REF) {
                text.append(p.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", p, null);
            }
        }
        if (nil) {
            return null;
        }
        if (!hasChildren) {
            return new SoapPrimitive(ns, name, text.toString());
        }
        return mapped != null ? toMapped(obj, mapped) : obj;
    }

    private Class<?> mappedClass(XmlPullParser p, String xsiType) {
        if (xsiType == null || classByType.isEmpty()) {
            return null;
        }
        int colon = xsiType.indexOf(':');
        String prefix = colon < 0 ? null : xsiType.substring(0, colon);
        String typeNs = nonNull(p.getNamespace(prefix));
        return classByType.get(typeNs + "|" + xsiType.substring(colon + 1));
    }

    /** Builds a mapped KvmSerializable and copies the read properties into it by name. */
    private static Object toMapped(SoapObject read, Class<?> mapped) throws XmlPullParserException {
        KvmSerializable target;
        try {
            target = (KvmSerializable) mapped.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new XmlPullParserException("cannot create " + mapped.getName() + ": " + e);
        }
        Hashtable<Object, Object> table = new Hashtable<>();
        for (int i = 0; i < target.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            target.getPropertyInfo(i, table, info);
            if (read.hasProperty(info.name)) {
                target.setProperty(i, read.getProperty(info.name));
            }
        }
        return target;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
