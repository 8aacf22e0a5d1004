/*
 * Shows the certificate a caller currently uses and lets the user replace it with one imported
 * from a .pfx or .p12 file in the public Downloads directory. The public show either opens the
 * dialog at once for a given certificate or, when none is given, first runs the file-pick chain
 * (installCertificate, then ListDialog, then CertificateImportDialog) and opens the dialog only
 * after an import succeeds. The certificate, private key and source file travel through the
 * fragment arguments into onCreate, and later imports overwrite those fields and refresh the
 * views. The listener hears of a result only on OK, and only when a certificate was imported
 * during this dialog's life.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.SecurityUtility;
import com.sap.mcm.android.util.DateUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;

public class CertificateDialog extends BaseDialog {

    /**
     * Bundle keys under which the private show stores the values that onCreate reads back, so both
     * sides must use the same three keys.
     */
    private static final String ARGUMENT_CERTIFICATE_FILE = "certificateFile";

    private static final String ARGUMENT_PRIVATE_KEY = "privateKey";

    private static final String ARGUMENT_CERTIFICATE = "certificate";

    private static final Logger logger = LogManager.getLogger(CertificateDialog.class);

    /**
     * Inflated once in onCreate and reused by every onCreateDialog call, which is why
     * onCreateDialog first detaches it from any earlier parent.
     */
    private View contentView;

    private TextView issuedToTitleTextView;

    private TextView issuedToTextView;

    private TextView issuedByTitleTextView;

    private TextView issuedByTextView;

    private TextView validRangeTitleTextView;

    private TextView validRangeTextView;

    private Button installCertificateButton;

    /**
     * Set directly by show rather than through the arguments, so it is null when the system
     * recreates the fragment.
     */
    private CertificateDialogListener listener;

    private X509Certificate currentCertificate;

    private PrivateKey currentPrivateKey;

    private File currentFile;

    /**
     * Becomes true when a private key came in with the arguments or an import succeeded, and it
     * gates the listener call on OK; a certificate passed on its own, with no key, leaves it
     * false.
     */
    private boolean certificateChanged;

    /**
     * With a null certificate nothing is shown until the user picks a file and the import
     * succeeds, so a failed or abandoned pick leaves no dialog; the imported certificate then
     * opens together with its key and file, which makes certificateChanged start as true.
     */
    public static void show(final Activity activity, X509Certificate certificate,
            final CertificateDialogListener listener) {
        if (certificate == null) {
            installCertificate(activity, new CertificateImportDialog.CertificateImportDialogListener() {
                @Override
                public void onCertificateImportDialogResult(CertificateImportDialog dialog,
                        File file, X509Certificate certificate, PrivateKey privateKey) {
                    if (certificate != null) {
                        CertificateDialog.show(activity, certificate, privateKey, file, listener);
                    }
                }
            });
        } else {
            // An existing certificate is shown without a key or a file, so pressing OK without
            // importing does not call the listener.
            show(activity, certificate, null, null, listener);
        }
    }

    /**
     * Packs the values into fragment arguments, which is why they must be Serializable; the tag is
     * the class name, so every instance uses the same tag.
     */
    private static void show(Activity activity, X509Certificate certificate, PrivateKey privateKey,
            File file, CertificateDialogListener listener) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_CERTIFICATE, certificate);
        arguments.putSerializable(ARGUMENT_PRIVATE_KEY, privateKey);
        arguments.putSerializable(ARGUMENT_CERTIFICATE_FILE, file);
        CertificateDialog dialog = new CertificateDialog();
        dialog.setArguments(arguments);
        dialog.listener = listener;
        String tag = CertificateDialog.class.getName();
        dialog.show(activity.getFragmentManager(), tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        this.currentCertificate = (X509Certificate) arguments.getSerializable(ARGUMENT_CERTIFICATE);
        this.currentPrivateKey = (PrivateKey) arguments.getSerializable(ARGUMENT_PRIVATE_KEY);
        this.currentFile = (File) arguments.getSerializable(ARGUMENT_CERTIFICATE_FILE);
        // In the shown callers a key only arrives from a fresh import, so its presence marks the
        // certificate as new.
        if (this.currentPrivateKey != null) {
            this.certificateChanged = true;
        }
        Context context = getActivity();
        this.contentView = LayoutInflater.from(context).inflate(R.layout.dialog_certificate, null,
                false);
        this.issuedToTitleTextView = (TextView) this.contentView
                .findViewById(R.id.text_issued_to_title);
        this.issuedToTextView = (TextView) this.contentView.findViewById(R.id.text_issued_to_name);
        this.issuedByTitleTextView = (TextView) this.contentView
                .findViewById(R.id.text_issued_by_title);
        this.issuedByTextView = (TextView) this.contentView.findViewById(R.id.text_issued_by_name);
        this.validRangeTitleTextView = (TextView) this.contentView
                .findViewById(R.id.text_valid_title);
        this.validRangeTextView = (TextView) this.contentView.findViewById(R.id.text_valid_range);
        this.installCertificateButton = (Button) this.contentView
                .findViewById(R.id.button_install_certificate);
        this.installCertificateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installCertificateButtonOnClick();
            }
        });
        BrandingManager.getInstance().brandView(this.contentView);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A second onCreateDialog call on the same fragment would find the view still inside the
        // previous dialog, and adding a view that already has a parent throws, so it is removed
        // first.
        if (this.contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.contentView.getParent()).removeView(this.contentView);
        }
        builder.setView(this.contentView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logger.info("[USER INTERACTION] User clicked positive button: {}", which);
                positiveButtonOnClick();
            }
        });
        // Cancel has no handler: it just closes the dialog, and the listener is not told.
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        initializeDialog(dialog, R.string.title_certificate_dialog);
        // Fills the views from currentCertificate once the dialog exists; it is called again after
        // each successful import.
        updateDisplayedCertificate();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        logger.info("[USER INTERACTION] Dialog cancelled (Certificate Dialog)");
    }

    /**
     * Runs the same file-pick and import chain as the static show, but on success it replaces this
     * dialog's fields and refreshes the views in place instead of opening a new dialog; a failed
     * import leaves the current certificate on screen.
     */
    private void installCertificateButtonOnClick() {
        logger.debug("User clicked Choose button");
        installCertificate(getActivity(), new CertificateImportDialog.CertificateImportDialogListener() {
            @Override
            public void onCertificateImportDialogResult(CertificateImportDialog dialog, File file,
                    X509Certificate certificate, PrivateKey privateKey) {
                if (certificate != null) {
                    CertificateDialog.this.certificateChanged = true;
                    CertificateDialog.this.currentFile = file;
                    CertificateDialog.this.currentCertificate = certificate;
                    CertificateDialog.this.currentPrivateKey = privateKey;
                    updateDisplayedCertificate();
                }
            }
        });
    }

    private void positiveButtonOnClick() {
        // If nothing was imported, OK only closes the dialog and the caller is not told. A dialog
        // that the system restores has no listener.
        if (this.certificateChanged && listener != null) {
            listener.onCertificateDialogResult(this, this.currentCertificate, this.currentPrivateKey,
                    this.currentFile);
        }
    }

    /**
     * When a certificate is present it shows the subject and issuer common names and the validity
     * window; otherwise it hides all six label and value views and switches to the no-certificate
     * title. The two dates, not-before first, fill the text_issued_by_range format string in that
     * order.
     */
    private void updateDisplayedCertificate() {
        Context context = getActivity();
        if (this.currentCertificate != null) {
            updateTitle(context.getString(R.string.title_certificate_dialog), false);
            this.issuedToTitleTextView.setVisibility(View.VISIBLE);
            this.issuedToTextView.setVisibility(View.VISIBLE);
            this.issuedByTitleTextView.setVisibility(View.VISIBLE);
            this.issuedByTextView.setVisibility(View.VISIBLE);
            this.validRangeTitleTextView.setVisibility(View.VISIBLE);
            this.validRangeTextView.setVisibility(View.VISIBLE);
            this.issuedToTextView.setText(SecurityUtility.getCommonName(currentCertificate
                    .getSubjectDN()));
            this.issuedByTextView.setText(SecurityUtility.getCommonName(currentCertificate
                    .getIssuerDN()));
            String format = context.getString(R.string.text_issued_by_range);
            String text = String.format(format, DateUtility.formatDate(
                    this.currentCertificate.getNotBefore(), false), DateUtility.formatDate(
                    this.currentCertificate.getNotAfter(), false));
            this.validRangeTextView.setText(text);
        } else {
            updateTitle(context.getString(R.string.title_no_certificate_dialog), false);
            this.issuedToTitleTextView.setVisibility(View.GONE);
            this.issuedToTextView.setVisibility(View.GONE);
            this.issuedByTitleTextView.setVisibility(View.GONE);
            this.issuedByTextView.setVisibility(View.GONE);
            this.validRangeTitleTextView.setVisibility(View.GONE);
            this.validRangeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Certificates are looked up only in the shared Downloads folder.
     */
    private static File getCertificateDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Matches on a case-sensitive file-name suffix, so a file named cert.PFX is not listed.
     * listFiles returns null when the directory cannot be read, and installCertificate treats that
     * the same as an empty result.
     */
    private static File[] getCertificateFiles() {
        File[] files = CertificateDialog.getCertificateDirectory().listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".pfx") || filename.endsWith(".p12");
                    }
                });
        return files;
    }

    /**
     * Does nothing when activity is null. Otherwise it shows an alert if no files match, or a list
     * of bare file names whose selected index maps back to the same position in certificateFiles
     * to get the full path for the import dialog.
     */
    private static void installCertificate(final Activity activity,
            final CertificateImportDialog.CertificateImportDialogListener listener) {
        if (activity != null) {
            final File[] certificateFiles = getCertificateFiles();
            if ((certificateFiles == null) || (certificateFiles.length == 0)) {
                Alert.show(activity, R.string.error_no_certificates_found);
            } else {
                String[] files = new String[certificateFiles.length];
                for (int i = 0; i < certificateFiles.length; i++) {
                    files[i] = certificateFiles[i].getName();
                }
                ListDialog.show(activity, "Select Certificate", "Please select a certificate",
                        files, new ListDialog.ListDialogListener() {
                            @Override
                            public void onListDialogItemSelected(int index) {
                                // An index of -1 is taken as no selection; the import dialog is
                                // then not opened and the listener is never called.
                                if (index != -1) {
                                    String file = certificateFiles[index].getPath();
                                    logger.debug("User chose file {}", file);
                                    CertificateImportDialog.show(activity, file, listener);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Receives the certificate, its private key and its source file when OK is pressed after an
     * import.
     */
    public interface CertificateDialogListener {
        void onCertificateDialogResult(CertificateDialog dialog, X509Certificate certificate,
                PrivateKey privateKey, File file);
    }
}
