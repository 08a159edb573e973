/*
 * Shows dialogs on the Context it was built with: a progress dialog that the user cannot dismiss,
 * which stays until DismissLoading, and an email prompt for a contest vote. Each Loading call
 * replaces the stored dialog, so DismissLoading closes only the newest one, and before any Loading
 * call it does nothing.
 */
package wseemann.media.sensacion961.libs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import wseemann.media.sensacion961.Models.EncuestaItem;
import wseemann.media.sensacion961.interfaces.GetEmailConcurso;

public class Alert {

    private Context context;
    private ProgressDialog loading;

    public Alert(Context context) {
        this.context = context;
    }

    public void Loading() {
        loading = new ProgressDialog(context);
        loading.setMessage("Cargando...");
        // Not cancelable, so only DismissLoading can close it.
        loading.setCancelable(false);
        loading.show();
    }

    public void DismissLoading() {
        if (loading != null) {
            loading.dismiss();
        }
    }

    /**
     * Asks for an email and hands it to the callback with the chosen item. Without an email
     * nothing is handed on.
     */
    public void ShowConcurso(String message, String title, final GetEmailConcurso callback, final EncuestaItem item) {
        final EditText input = new EditText(context);
        // The email variation only picks the keyboard and does not check the address format.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed first, so input of only spaces counts as empty and triggers the
                        // toast.
                        String email = input.getText().toString().trim();
                        if (email.isEmpty()) {
                            Toast.makeText(context, "Ingresa tu email para poder votar", Toast.LENGTH_SHORT).show();
                        } else {
                            callback.SetEmail(email, item);
                        }
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
