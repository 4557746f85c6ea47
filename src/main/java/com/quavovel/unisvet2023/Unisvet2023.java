/*
 * Configures its base class with this build's version code, a fixed event id and three
 * configuration flags.
 */
package com.quavovel.unisvet2023;

import com.raltalix.quavovel.Quavovel;

public class Unisvet2023 extends Quavovel {
    @Override
    protected int getCurrentAppVersion() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    protected long getEventId() {
        return 1958L;
    }

    @Override
    public void customizeEventParameters() {
        // The base defaults are applied first, so the assignments below override them.
        super.customizeEventParameters();

        //Parametri di configurazione
        getConfigConstants().QUAVOVEL_READY = false;
        getConfigConstants().EVENTO_SINGOLO = true;
        getConfigConstants().IS_APP_ISTITUZIONALE = false;
    }

    @Override
    protected void migrateVersion(long versionFrom, long versionTo) {

    }
}
