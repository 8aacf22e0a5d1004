/*
 * Asks for the password of one key store file, loads it through SecurityUtility.loadKeyStore and
 * hands the first alias's certificate and private key to the listener. show passes the path in the
 * fragment arguments, onCreate turns it into a File and builds the view, and onCreateDialog
 * rebinds the OK button so that a failed load keeps the dialog open with a message in
 * errorTextView. Only a complete result, with both a certificate and a private key present,
 * dismisses the dialog and reaches the listener.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.SecurityUtility;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.slf4j.Logger;

public class CertificateImportDialog extends BaseDialog {

    private static String ARGUMENT_FILENAME = "filename";

    private static final Logger logger = LogManager.getLogger(CertificateImportDialog.class);

    private EditText passwordEditText;

    private View contentView;

    private File certificateFile;

    /**
     * Assigned by show outside the arguments, so a fragment the system recreates has none, and a
     * successful load then only closes the dialog.
     */
    private CertificateImportDialogListener listener;

    /**
     * Cleared in onCreate; each failed attempt overwrites it with one message, and a success
     * closes the dialog.
     */
    private TextView errorTextView;

    public static void show(Activity activity, String fileName,
            CertificateImportDialogListener listener) {
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_FILENAME, fileName);
        CertificateImportDialog dialog = new CertificateImportDialog();
        dialog.setArguments(arguments);
        dialog.listener = listener;
        String tag = CertificateImportDialog.class.getName();
        dialog.show(activity.getFragmentManager(), tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The string is a full file path; if the argument were missing, new File would throw a
        // NullPointerException.
        this.certificateFile = new File(getArguments().getString(ARGUMENT_FILENAME));
        Context context = getActivity();
        this.contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_certificate_import, null, false);
        this.passwordEditText = (EditText) this.contentView
                .findViewById(R.id.edit_certificate_password);
        this.errorTextView = (TextView) this.contentView.findViewById(R.id.text_error);
        this.errorTextView.setText("");
        BrandingManager.getInstance().brandView(this.contentView);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(this.contentView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Will handle this in onShowListener
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // The positive button only exists once the dialog is shown. Replacing its click listener
        // there stops AlertDialog from closing itself on OK, so a wrong password leaves the dialog
        // open for another try.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialogInterface)
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        positiveButtonOnClick();
                    }
                });
            }
        });
        // The title format string takes the file name, without its directory, as its argument.
        String title = String.format(context.getString(R.string.title_certificate_password_dialog),
                this.certificateFile.getName());
        initializeDialog(dialog, title);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        logger.info("[USER INTERACTION] Dialog cancelled (Certificate Import Dialog)");
    }

    /**
     * Reads the typed password, which may be empty, and loads the file. The checks run in order
     * (any alias, then a certificate for the first alias, then a private key for it), and the
     * first failure sets a message and returns with the dialog still open. Only the first alias is
     * used, even if the store holds more.
     */
    private void positiveButtonOnClick() {
        String password = this.passwordEditText.getText().toString();
        try {
            KeyStore keyStore = SecurityUtility.loadKeyStore(certificateFile, password);
            Enumeration<String> aliases = keyStore.aliases();
            if (!aliases.hasMoreElements()) {
                logger.error("Certificate file {} does not contain any aliases",
                        this.certificateFile.getPath());
                this.errorTextView.setText(R.string.error_no_certificate_found);
            } else {
                String alias = aliases.nextElement();
                // The cast assumes an X.509 entry; another certificate type throws
                // ClassCastException, which the general catch turns into the import-failed
                // message.
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                if (certificate == null) {
                    logger.error("Certificate file {} does not contain certificate for alias {}",
                            this.certificateFile.getPath(), alias);
                    this.errorTextView.setText(R.string.error_no_certificate_found);
                } else {
                    Key privateKey = keyStore.getKey(alias, null);
                    // A secret key stored under the alias fails the instanceof test and is
                    // reported as a missing private key.
                    if ((privateKey == null) || !(privateKey instanceof PrivateKey)) {
                        logger.error("Certificate file {} does not contain private key for alias {}",
                                this.certificateFile.getPath(), alias);
                        this.errorTextView.setText(R.string.error_no_private_key_found);
                    } else {
                        logger.debug("Certificate file {} loaded successfully",
                                this.certificateFile.getPath());
                        // The dialog closes before the listener runs, and the listener may open
                        // another dialog. A dialog that the system restores has no listener.
                        dismiss();
                        if (listener != null) {
                            listener.onCertificateImportDialogResult(this, this.certificateFile,
                                    certificate, (PrivateKey) privateKey);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // A wrong password is recognised only by an exact match on this message text; any
            // other IOException, including different wording of the same failure, gives the
            // generic import error.
            if ("PKCS12 key store mac invalid - wrong password or corrupted file."
                    .equals(ex.getMessage())) {
                logger.warn("Invalid password entered for certificate");
                this.errorTextView.setText(R.string.error_certificate_password_incorrect);
            } else {
                logger.error("Failed to import certificate", ex);
                this.errorTextView.setText(R.string.error_certificate_import_failed);
            }
        } catch (Exception ex) {
            logger.error("Failed to import certificate", ex);
            this.errorTextView.setText(R.string.error_certificate_import_failed);
        }
    }

    /**
     * Called only with a non-null file, certificate and private key, after the dialog has been
     * dismissed.
     */
    public interface CertificateImportDialogListener {
        void onCertificateImportDialogResult(CertificateImportDialog dialog, File file,
                X509Certificate certificate, PrivateKey privateKey);
    }

}
