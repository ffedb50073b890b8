/*
 * Builds a dialog prompting the user to get the reader app, with text, icon and buttons chosen by
 * an integer DIALOG_TYPE argument that Companion.newInstance stores in the fragment arguments.
 * onCreateDialog copies that argument into dialogType before calling buildMessage. Type 1 adds a
 * prefix that depends on screen size and a reader icon. Type 2 adds a continue button that posts
 * an empty fragment result under the key "1". The get button opens the store listing, and if no
 * app can handle it, reports the error and shows a toast. Companion also checks whether the reader
 * is installed, through PackageUtils.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentKt;

import reporting.ReportedException;

import reporting.ErrorReporter;

public final class AdobeReaderDialogFragment extends DialogFragment {
    public static final Companion Companion;
    private static final String TAG;
    /**
     * Stays null until onCreateDialog reads the arguments. buildMessage reads it, so it must be set first.
     */
    private Integer dialogType;

    static {
        Companion = new Companion();
        String simpleName = AdobeReaderDialogFragment.class.getSimpleName();
        TAG = simpleName;
    }

    public static final String getTagValue() {
        return TAG;
    }

    private final void openPlayStore() {
        try {
            // The market: scheme is handled by the store app; if no activity resolves it,
            // startActivity throws ActivityNotFoundException, which is caught below.
            String uri = "market://details?hl=en&id=" + "com.adobe.reader";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String message = e.getMessage();
            ErrorReporter.Companion.report(new ReportedException(message, e), "Cannot launch Google Play", null);
            Toast.makeText(this.getContext(), this.getString(R.string.store_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    private final String buildMessage() {
        String prefix = "";

        Integer type = this.dialogType;
        // The null check has to come first, because comparing a null Integer with 1 would unbox it
        // and throw NullPointerException.
        if (type != null && type == 1) {
            PackageUtils packageUtils = PackageUtils.INSTANCE;
            FragmentActivity activity = this.requireActivity();

            // Large screens and bigger get their own prefix string; other screens get the normal
            // one.
            int messageId = packageUtils.isLargeScreen(activity) ? R.string.reader_prompt_prefix_large : R.string.reader_prompt_prefix;
            prefix = this.getString(messageId);
        }

        String suffix = this.getString(R.string.reader_prompt_suffix);

        // For any type other than 1 the prefix stays empty, so the message is only the suffix.
        return prefix + suffix;
    }

    private static final void onPositiveClick(AdobeReaderDialogFragment fragment, DialogInterface dialog, int which) {
        fragment.openPlayStore();
    }

    private static final void onNeutralClick(AdobeReaderDialogFragment fragment, DialogInterface dialog, int which) {
        // A listener registered for result key "1" receives this empty bundle after the user picks
        // continue, and the dialog then closes.
        FragmentKt.setFragmentResult(fragment, "1", new Bundle());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseBundle arguments = this.getArguments();
        // Bundle.getInt gives 0 when DIALOG_TYPE is absent, so a fragment with arguments but no
        // type gets the plain dialog; with no arguments at all, dialogType stays null with the
        // same effect.
        this.dialogType = arguments != null ? Integer.valueOf(arguments.getInt("DIALOG_TYPE")) : null;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getContext());

        alertDialog.setMessage(buildMessage());
        Integer type = this.dialogType;
        int icon = R.drawable.ic_dialog;

        if (type != null && type == 1)
            icon = R.drawable.ic_reader;

        alertDialog.setIcon(icon).setTitle(R.string.dialog_title).setPositiveButton(R.string.reader_get, (dialog, which) -> {
            onPositiveClick(this, dialog, which);
        }).setNegativeButton(android.R.string.cancel, null);

        type = this.dialogType;
        if (type != null && type == 2)
            if (this.dialogType != null) {
                alertDialog.setNeutralButton(R.string.reader_continue, (dialog, which) -> {
                    onNeutralClick(this, dialog, which);
                });
            }

        AlertDialog dialog = alertDialog.create();
        return (Dialog)dialog;
    }

    public static final class Companion {
        private Companion() {
        }

        public final String getTagName() {
            return AdobeReaderDialogFragment.getTagValue();
        }

        public final boolean isAdobeReaderInstalled(Context context) {
            PackageUtils packageUtils = PackageUtils.INSTANCE;

            return packageUtils.isPackageInstalled("com.adobe.reader", context);
        }

        /**
         * The type goes into the arguments bundle rather than a constructor parameter, because the
         * framework restores arguments when it recreates the fragment.
         */
        public final AdobeReaderDialogFragment newInstance(int dialogType) {
            AdobeReaderDialogFragment fragment = new AdobeReaderDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("DIALOG_TYPE", dialogType);
            fragment.setArguments(bundle);

            return fragment;
        }
    }
}
