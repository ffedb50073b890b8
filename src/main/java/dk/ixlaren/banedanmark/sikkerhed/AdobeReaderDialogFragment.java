package dk.ixlaren.banedanmark.sikkerhed;

import J3.l_2;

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

import androidx.fragment.app.p_2;

import logging.LoggedActivityException;

import logging.ErrorLogger;

/**
 * Dialog offering to get the reader app. DIALOG_TYPE 1 changes the message prefix and icon, and 2
 * adds a neutral button. Any other value gives the plain dialog.
 */
public final class AdobeReaderDialogFragment extends androidx.fragment.app.n_2 {
    public static final Companion Companion;
    private static final String TAG;
    /**
     * Stays null until T1 reads the arguments. buildMessage reads it, so it must be set first.
     */
    private Integer dialogType;

    static {
        Companion = new Companion((J3.g_2) null);
        String simpleName = AdobeReaderDialogFragment.class.getSimpleName();
        l_2.d(simpleName, "getSimpleName(...)");
        TAG = simpleName;
    }

    public static final String getTagValue() {
        return TAG;
    }

    private final void openPlayStore() {
        try {
            // If no app handles the market link, the exception is logged and a toast is shown
            // instead.
            String uri = "market://details?hl=en&id=" + "com.adobe.reader";
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
            this.J1(intent);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.Companion errorLogger = ErrorLogger.Companion;
            String message = e.getMessage();
            LoggedActivityException loggedException = new LoggedActivityException(message, (Throwable) e);
            ErrorLogger.Companion.log$default(errorLogger, loggedException, "Cannot launch Google Play", null, 4, null);
            android.widget.Toast.makeText(this.s(), this.a0(2131755058), 0).show();
        }
    }

    private final String buildMessage() {
        String prefix = "";

        Integer type = this.dialogType;
        // Only type 1 gets the screen-size-dependent prefix. Otherwise only the suffix is shown.
        if (type != null && type == 1) {
            PackageUtils packageUtils = PackageUtils.INSTANCE;
            p_2 activity = this.w1();
            l_2.d(activity, "requireActivity(...)");

            int messageId = packageUtils.isLargeScreen((Context) activity) ? 2131755090 : 2131755089;
            prefix = this.a0(messageId);
            l_2.d(prefix, "getString(...)");
        }

        String suffix = this.a0(2131755221);

        return prefix + suffix;
    }

    private static final void onPositiveClick(AdobeReaderDialogFragment fragment, DialogInterface dialog, int which) {
        l_2.e(fragment, "this$0");
        fragment.openPlayStore();
    }

    private static final void onNeutralClick(AdobeReaderDialogFragment fragment, DialogInterface dialog, int which) {
        l_2.e(fragment, "this$0");
        Z.i_2.b(fragment, "1", new Bundle());
    }

    @Override
    public Dialog T1(Bundle savedInstanceState) {
        BaseBundle arguments = this.y();
        // getInt returns 0 for a missing key, so arguments without DIALOG_TYPE give the plain
        // dialog.
        this.dialogType = arguments != null ? Integer.valueOf(arguments.getInt("DIALOG_TYPE")) : null;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.s());

        // Must come after dialogType is set above, since buildMessage reads it.
        alertDialog.setMessage(buildMessage());
        Integer type = this.dialogType;
        int icon = 2131165355;

        if (type != null && type == 1)
            icon = 2131165338;

        // The negative button has no listener, so it only dismisses.
        alertDialog.setIcon(icon).setTitle(2131755036).setPositiveButton(2131755037, (dialog, which) -> {
            onPositiveClick(this, dialog, which);
        }).setNegativeButton(17039360, (android.content.DialogInterface.OnClickListener)null);

        type = this.dialogType;
        if (type != null && type == 2)
            if (this.dialogType != null) {
                alertDialog.setNeutralButton(2131755038, (dialog, which) -> {
                    onNeutralClick(this, dialog, which);
                });
            }

        AlertDialog dialog = alertDialog.create();
        l_2.d(dialog, "create(...)");
        return (Dialog)dialog;
    }

    public static final class Companion {
        public Companion(J3.g_2 marker) {
            this();
        }

        private Companion() {
        }

        public final String getTagName() {
            return AdobeReaderDialogFragment.getTagValue();
        }

        /**
         * Returns false rather than throwing when the package is absent.
         */
        public final boolean isAdobeReaderInstalled(Context context) {
            l_2.e(context, "context");
            PackageUtils packageUtils = PackageUtils.INSTANCE;

            return packageUtils.isPackageInstalled("com.adobe.reader", context);
        }

        /**
         * The type is passed in arguments so it survives fragment recreation.
         */
        public final AdobeReaderDialogFragment newInstance(int dialogType) {
            AdobeReaderDialogFragment fragment = new AdobeReaderDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("DIALOG_TYPE", dialogType);
            fragment.D1(bundle);

            return fragment;
        }
    }
}
