/*
 * A SAX handler that turns an Export document into objects. Each child of the root is a record and
 * becomes a new instance of the class. Each child of a record is a field, whose trimmed text is
 * converted to the type of the matching setter or public field. The parser calls startDocument,
 * startElement, characters and endElement in that order, and getObject returns the shared list
 * once parsing has ended. Subclasses override setField or convert to map values differently.
 */
package com.raltalix.quavovel.synchro;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads an Export: one object of the given class per record, each field set by name (ignoring case)
 * through its setter or public field.
 */
public class ObjectContentHandler extends DefaultHandler {
    /**
     * This class needs a no-argument constructor that can be called.
     */
    private final Class<?> cls;
    private final List<Object> list = new ArrayList<>();
    /**
     * Each handler keeps its own formatter. Dates carry no zone, so they are read in the device's
     * default time zone.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Holds the current element's text, which the parser may deliver in several chunks. It is
     * cleared at every start tag.
     */
    private final StringBuilder text = new StringBuilder();
    private Object record;
    /**
     * The depth is 1 for the root, 2 for a record and 3 for a field.
     */
    private int depth;

    public ObjectContentHandler(Quavovel app, Class<?> cls) {
        this.cls = cls;
    }

    public Object getObject() {
        return list;
    }

    /**
     * A handler read again (cache first, then network) starts from an empty list.
     */
    @Override
    public void startDocument() {
        // Clearing here means the same handler yields only the latest document's records when it
        // is fed a second time.
        list.clear();
        depth = 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        depth++;
        text.setLength(0);
        // The record is created at its start tag and added to the list at once, so fields can be
        // set as their end tags arrive.
        if (depth == 2) {
            try {
                // A missing or inaccessible constructor aborts the whole parse as a SAXException.
                record = cls.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new SAXException(e);
            }
            list.add(record);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Only direct children of a record are applied; <r><rec><Titolo> A </Titolo></rec></r>
        // sets Titolo to "A".
        if (depth == 3) {
            try {
                // If the value cannot be converted, the whole parse fails with a message naming
                // the field.
                setField(record, qName, text.toString().trim());
            } catch (Exception e) {
                throw new SAXException("Field " + qName, e);
            }
        }
        // The depth is decremented after the check, so it still reads 3 while a field's own end
        // tag is handled.
        depth--;
    }

    protected void setField(Object record, String name, String value) throws Exception {
        for (Method m : record.getClass().getMethods()) {
            // Setters are matched first, on one parameter and a name equal to "set" plus the
            // element name, ignoring case. With overloads, which setter wins depends on the order
            // getMethods returns.
            if (m.getParameterTypes().length == 1 && m.getName().equalsIgnoreCase("set" + name)) {
                Object v = convert(m.getParameterTypes()[0], value);
                if (v != null)
                    m.invoke(record, v);
                // Returns even when the value converted to null, so a public field of the same
                // name is never tried after a matching setter.
                return;
            }
        }
        // Only public fields are searched, and an element matching neither a setter nor a field is
        // ignored.
        for (Field f : record.getClass().getFields()) {
            if (f.getName().equalsIgnoreCase(name)) {
                Object v = convert(f.getType(), value);
                if (v != null)
                    f.set(record, v);
                return;
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Object convert(Class<?> type, String value) throws Exception {
        // Text is returned as is, even when empty, so an empty element sets "" on a String target.
        if (type == String.class)
            return value;
        // For every other type an empty element gives null, which leaves the target's default
        // value in place.
        if (value.isEmpty())
            return null;
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(value);
        // Malformed numbers throw NumberFormatException; for example, "1.5" for a long fails the
        // parse through endElement.
        if (type == long.class || type == Long.class)
            return Long.valueOf(value);
        if (type == boolean.class || type == Boolean.class)
            return Utility.convertToBool(value);
        if (type == Date.class)
            return sdf.parse(value);
        // Enum constants must match the text exactly, including case.
        if (type.isEnum())
            return Enum.valueOf((Class<Enum>) type, value);
        // Any other type, such as double, gives null, so that field is skipped.
        return null;
    }
}
