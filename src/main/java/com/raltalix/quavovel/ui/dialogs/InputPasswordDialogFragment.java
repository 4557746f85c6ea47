package com.raltalix.quavovel.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.raltalix.quavovel.R;

/**
 * Asks for the event's password; the hosting activity checks it and decides whether the dialog closes.
 */
public class InputPasswordDialogFragment extends DialogFragment {

    public interface DialogListener {
        boolean onDialogPositiveClick(String password);

        void onDialogNegativeClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText etPassword = new EditText(getActivity());
        etPassword.setId(android.R.id.edit);
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.password_evento)
                .setView(etPassword)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> ((DialogListener) getActivity()).onDialogNegativeClick())
                .create();
        // The positive button is wired after showing, so a wrong password leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (((DialogListener) getActivity()).onDialogPositiveClick(etPassword.getText().toString()))
                dismiss();
        }));
        setCancelable(false);
        return dialog;
    }
}
