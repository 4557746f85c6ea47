/*
 * Builds an old-and-new password form in code and sends the change through
 * ContentDownloader.changePassword on a background thread. Success is a reply whose text, once
 * trimmed, equals "OK". Any other reply, including null, shows the invalid-password alert and
 * leaves the screen open. On success, if the stored user is the one being changed, it takes the
 * new password with its expiry cleared, and the screen closes.
 */
package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.synchro.ContentDownloader;

/**
 * Changes the password of the user of the "user"/"idUser" extras; on success the stored user keeps the new one.
 */
public class CambioPasswordActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tvUser = new TextView(this);
        // The "user" extra is only displayed, while the change is made for "idUser".
        tvUser.setText(getString(R.string.cambio_password, getIntent().getStringExtra("user")));
        layout.addView(tvUser);
        final EditText etVecchia = new EditText(this);
        etVecchia.setHint(R.string.vecchia_password);
        etVecchia.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(etVecchia);
        final EditText etNuova = new EditText(this);
        etNuova.setHint(R.string.nuova_password);
        etNuova.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(etNuova);
        Button btnSalva = new Button(this);
        btnSalva.setText(android.R.string.ok);
        // The fields are read at click time, so the values sent are the ones typed at that moment.
        btnSalva.setOnClickListener(v -> cambia(etVecchia.getText().toString(), etNuova.getText().toString()));
        layout.addView(btnSalva);
        setContentView(layout);
    }

    private void cambia(final String vecchia, final String nuova) {
        // idUser is 0 when the extra is missing.
        final long idUser = getIntent().getLongExtra("idUser", 0);
        new Thread(() -> {
            Object res = ContentDownloader.changePassword(this, idUser, vecchia, nuova);
            // The result is handled on the UI thread because it shows a dialog and finishes the
            // activity.
            runOnUiThread(() -> {
                // Trimming makes a reply such as " OK\n" count as success, while "ok" does not.
                if (!"OK".equals(res == null ? null : res.toString().trim())) {
                    Utility.showAlert(this, R.string.invalid_password);
                    return;
                }
                EvtUser user = getApplicationData().USER_FULL();
                // The stored user is updated only when it is the same user whose password was
                // changed, so another user's record is never rewritten.
                if (user != null && user.getId() == idUser) {
                    user.setPass(nuova);
                    // The expiry date is cleared together with the new password, and setUser then
                    // saves the updated user.
                    user.setDataScadenzaPassword(null);
                    getApplicationData().setUser(user);
                }
                finish();
            });
        }, "cambio_password").start();
    }
}
