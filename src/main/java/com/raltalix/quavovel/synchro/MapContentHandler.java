package com.raltalix.quavovel.synchro;

import com.raltalix.quavovel.Quavovel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an Export into one Map per record: digits as Long, dates as Date, the rest as String.
 */
public class MapContentHandler extends ObjectContentHandler {

    public MapContentHandler(Quavovel app) {
        super(app, HashMap.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setField(Object record, String name, String value) throws Exception {
        Object v = value;
        if (value.matches("\\d{1,18}"))
            v = Long.valueOf(value);
        else if (value.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"))
            v = convert(Date.class, value);
        ((Map<String, Object>) record).put(name, v);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getMap() {
        return (List<Map<String, Object>>) getObject();
    }
}
