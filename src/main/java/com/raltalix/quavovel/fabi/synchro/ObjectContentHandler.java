package com.raltalix.quavovel.fabi.synchro;

import com.raltalix.quavovel.Quavovel;

/**
 * Reads the partner's news feeds, which come in the Export record format.
 */
public class ObjectContentHandler extends com.raltalix.quavovel.synchro.ObjectContentHandler {

    public ObjectContentHandler(Quavovel app, Class<?> cls) {
        super(app, cls);
    }
}
