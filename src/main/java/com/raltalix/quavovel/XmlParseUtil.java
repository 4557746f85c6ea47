/*
 * Parses an XML stream with SAX into a list of objects of type cls, built by ObjectContentHandler.
 */
package com.raltalix.quavovel;

import com.raltalix.quavovel.synchro.ObjectContentHandler;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

public class XmlParseUtil {

    @SuppressWarnings("unchecked")
    public static <T> List<T> parseList(Class<T> cls, InputStream in) throws Exception {
        ObjectContentHandler handler = new ObjectContentHandler(null, cls);
        SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        // The unchecked cast relies on the handler's result being a List of cls.
        return (List<T>) handler.getObject();
    }
}
