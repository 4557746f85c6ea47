package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.gateways.PushGateway;

/**
 * The menu: who is signed in, and logging out.
 */
public class OptionsActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (getApplicationData().ID_USER() > 0) {
            TextView tvUser = new TextView(this);
            tvUser.setText(getApplicationData().USER());
            layout.addView(tvUser);
            Button btnLogout = new Button(this);
            btnLogout.setText(R.string.logout);
            btnLogout.setOnClickListener(v -> caseLogout(getQuavovelContext(), true));
            layout.addView(btnLogout);
        }
        setContentView(layout);
    }

    /**
     * Signs the user out: the device is removed from the user on the backend, then the user is cleared and, with
     * restart, the app starts again at home.
     */
    public static void caseLogout(final Quavovel app, final boolean restart) {
        new Thread(() -> {
            try {
                PushGateway.removeDeviceFromUser(app);
            } catch (Exception e) {
                e.printStackTrace();
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                app.getApplicationData().setUser(null);
                if (restart) {
                    Intent intent = new Intent(app, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.startActivity(intent);
                }
            });
        }, "logout").start();
    }
}
