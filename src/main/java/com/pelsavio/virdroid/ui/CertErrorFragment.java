/*
 * Shows a dialog that explains why a server certificate failed validation and lets the user accept
 * it anyway. showIfAbsent adds at most one instance under its tag. onCreateDialog reads shared
 * static state on NetworkClient: certErrorFlags decides which error rows appear,
 * serverCertificates supplies the details, and certChainHash is what acceptance records. Accepting
 * marks that hash as trusted, optionally stores it as remembered, dismisses the dialog and calls
 * back the hosting activity through Listener. Cancelling only dismisses.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelsavio.virdroid.db.AccountRepository;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.vmi.android.R;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Locale;

public class CertErrorFragment extends DialogFragment {
    /**
     * Host activity, set in onAttach. onCertAccepted is called on it only after the positive
     * button has recorded the hash.
     */
    private Listener listener;

    /**
     * Any activity that hosts this fragment must implement this, because onAttach casts the
     * activity to it.
     */
    public interface Listener {
        void onCertAccepted();
    }

    /**
     * Hashes the certificate's DER encoding with SHA-1 and formats the digest with
     * Utils.bytesToHexSpaced. Any failure, such as an encoding error or a missing algorithm, is
     * logged and gives an empty string, so the fingerprint row shows blank instead of the dialog
     * failing.
     */
    private String fingerprintSha1(X509Certificate certificate) {
        String printStr;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(certificate.getEncoded());
            byte[] fingerprint = messageDigest.digest();
            printStr = Utils.bytesToHexSpaced(fingerprint);
        } catch (Exception e) {
            Log.e("CertErrorFragment", "", e);
            printStr = "";
        }
        return printStr;
    }

    /**
     * The tag lookup stops a second dialog from stacking when several failures arrive before the
     * first is dismissed. A null activity or fragment manager makes the call a no-op.
     * commitAllowingStateLoss lets the add go through even after the activity has saved its state,
     * but then the fragment may be missing when that saved state is restored.
     */
    public static void showIfAbsent(Activity activity) {
        if (activity != null) {
            FragmentManager manager = activity.getFragmentManager();
            if (manager != null) {
                if (activity.getFragmentManager().findFragmentByTag("CertErrorFragment") == null) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    CertErrorFragment instance = new CertErrorFragment();
                    transaction.add(instance, "CertErrorFragment");
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Uses the default locale's medium date style, so only the date of notBefore is shown, not the
     * time.
     */
    private String formatValidFrom(X509Certificate certificate) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return format.format(certificate.getNotBefore());
    }

    /**
     * Same medium date formatting as formatValidFrom, applied to notAfter.
     */
    private String formatValidTo(X509Certificate certificate) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return format.format(certificate.getNotAfter());
    }

    /**
     * Parses the issuer's RFC 2253 name string with Bouncy Castle and returns the value of the
     * first CN RDN. If the name has no CN it returns an empty string. For a multi-valued RDN, only
     * its first attribute is used.
     */
    private String issuerCommonName(X509Certificate certificate) {
        RDN[] rdns = new X500Name(certificate.getIssuerX500Principal().getName()).getRDNs(BCStyle.CN);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    /**
     * Same CN extraction as issuerCommonName, applied to the subject name.
     */
    private String subjectCommonName(X509Certificate certificate) {
        RDN[] rdns = new X500Name(certificate.getSubjectX500Principal().getName()).getRDNs(BCStyle.CN);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement Listener, so that
        // requirement is enforced when the fragment attaches.
        listener = (Listener) (activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the AlertDialog provides the container through
        // setView.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_cert_error, null);

        builder.setTitle(R.string.err_cert_title).setView(view)
                .setPositiveButton(R.string.err_cert_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On accept, the current chain hash is always added to trustedCertHashes.
                        // Only when the remember box is checked is it also added to
                        // knownCertHashes and written through AccountRepository with the trusted
                        // flag set.
                        NetworkClient.trustedCertHashes.add(NetworkClient.certChainHash);
                        CheckBox checkBox = (CheckBox)view.findViewById(R.id.cb_remember_cert);
                        if (checkBox.isChecked()) {
                            Log.d("CertErrorFragment", "checkbox checked.");
                            NetworkClient.knownCertHashes.add(NetworkClient.certChainHash);
                            AccountRepository.getInstance(getActivity()).updateTrusted(NetworkClient.certChainHash, true);
                        }
                        // The dialog is dismissed before the host is notified. The callback fires
                        // only from this button, never from cancel.
                        dismiss();
                        listener.onCertAccepted();
                    }
                })
                .setNegativeButton(R.string.err_cert_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        final CheckBox checkBox = (CheckBox)view.findViewById(R.id.cb_remember_cert);
        // Clicking anywhere on the row toggles the remember box by forwarding a click to it.
        view.findViewById(R.id.ly_remeber_cert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.performClick();
            }
        });

        // certErrorFlags is read as a bit set: bit 1 controls tv_invalid_ca, bit 2
        // tv_invalid_period and bit 4 tv_invalid_cn. Each set bit shows its row and each clear bit
        // hides it; for example, flags 5 shows the CA and CN rows and hides the period row.
        boolean invalidCA = (NetworkClient.certErrorFlags & 1) == 1;
        view.findViewById(R.id.tv_invalid_ca).setVisibility(invalidCA ? View.VISIBLE : View.GONE);

        boolean invalidPeriod = (NetworkClient.certErrorFlags & 2) == 2;
        view.findViewById(R.id.tv_invalid_period).setVisibility(invalidPeriod ? View.VISIBLE : View.GONE);

        boolean invalidCN = (NetworkClient.certErrorFlags & 4) == 4;
        view.findViewById(R.id.tv_invalid_cn).setVisibility(invalidCN ? View.VISIBLE : View.GONE);

        final CheckBox cbMore = (CheckBox)view.findViewById(R.id.cb_more);
        // The ly_cert_info panel follows the checked state of cb_more. The ly_more row forwards
        // clicks to that box the same way the remember row does.
        cbMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View vCerInfo =  view.findViewById(R.id.ly_cert_info);
                vCerInfo.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        view.findViewById(R.id.ly_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbMore.performClick();
            }
        });

        // set cert info
        if (NetworkClient.serverCertificates != null && NetworkClient.serverCertificates.length > 0) {
            // Only the first certificate in the array is described. If the array is null or empty,
            // the detail fields keep their layout contents and an error is logged.
            X509Certificate certificate = NetworkClient.serverCertificates[0];
            ((TextView)view.findViewById(R.id.tv_cn)).setText(subjectCommonName(certificate));
            ((TextView)view.findViewById(R.id.tv_issuer_cn)).setText(issuerCommonName(certificate));
            ((TextView)view.findViewById(R.id.tv_valid_from)).setText(formatValidFrom(certificate));
            ((TextView)view.findViewById(R.id.tv_valid_to)).setText(formatValidTo(certificate));
            ((TextView)view.findViewById(R.id.tv_fingerprint)).setText(fingerprintSha1(certificate));
        } else {
            Log.e("CertErrorFragment", "certificate chain empty");
        }
        return builder.create();
    }
}
