/*
 * Shows the user named by the idm extra, fetched asynchronously through EvtUserMinimalService. The
 * screen closes when the lookup fails or returns no user.
 */
package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.domain.services.EvtUserMinimalService;

/**
 * The profile of the user of the "idm" extra: name and username.
 */
public class ViewProfileActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView tvProfilo = new TextView(this);
        setContentView(tvProfilo);

        // A missing extra sends id 0.
        getQuavovelContext().getService(EvtUserMinimalService.class).findById(getIntent().getLongExtra("idm", 0),
                new TaskCompleteHandler<EvtUserMinimal>() {
                    @Override
                    protected void success(EvtUserMinimal user) {
                        if (user == null) {
                            finish();
                            return;
                        }
                        // getNome, a space and getCognome go on the first line and getUser on the
                        // second.
                        tvProfilo.setText(user.getNome() + " " + user.getCognome() + "\n" + user.getUser());
                    }

                    @Override
                    protected void failure(Exception e) {
                        finish();
                    }
                });
    }
}
