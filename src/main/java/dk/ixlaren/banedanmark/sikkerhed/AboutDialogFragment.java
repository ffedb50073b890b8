package dk.ixlaren.banedanmark.sikkerhed;

import J3.l_2;
import J3.y_2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.rules.RuleRepository;

import java.util.Arrays;

import services.ServiceLocator;

/**
 * Dialog showing the repository's app info text followed by the version text.
 */
public final class AboutDialogFragment extends androidx.fragment.app.n_2 {
    public static final Companion Companion;
    private static final String TAG;
    private final RuleRepository service;

    /**
     * Throws if the repository is not registered, so the fragment cannot be created before
     * registration.
     */
    public AboutDialogFragment() {
        Object serviceTmp = ServiceLocator.Companion.getInstance().getServices().get(RuleRepository.class);
        RuleRepository registered = serviceTmp instanceof RuleRepository ? (RuleRepository) serviceTmp : null;
        if (registered == null)
            throw new IllegalArgumentException("Service " + RuleRepository.class.getName() + " not registered");
        else
            this.service = registered;
    }

    public static final String getTagValue() {
        return TAG;
    }

    /**
     * The arguments must match the template's placeholders in order. Version name and code are
     * fixed here, not read at runtime.
     */
    private final String buildVersionText() {
        y_2 versionInfo = y_2.a;
        String template = a0(2131755042);
        l_2.d(template, "getString(...)");

        // Version name and version code
        Object[] args = new Object[] { "1.3.35", 91 };
        java.lang.String text = String.format(template, Arrays.copyOf(args, args.length));
        l_2.d(text, "format(...)");

        return text;
    }

    private static final void onDialogClick(DialogInterface dialog, int which) {
    }

    @Override
    public Dialog T1(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(s());
        // The positive button's handler does nothing, so the button only closes the dialog.
        alertDialog.setMessage(this.service.getAppInfoText() + this.buildVersionText()).setIcon(2131165355).setTitle(2131755036).setPositiveButton(17039370, (dialog, which) -> {
            onDialogClick(dialog, which);
        });
        AlertDialog dialog = alertDialog.create();
        l_2.d(dialog, "create(...)");

        return (Dialog) dialog;
    }

    public static final class Companion {
        public Companion(J3.g_2 marker) {
            this();
        }

        private Companion() {
        }

        public final String getTagName() {
            return AboutDialogFragment.getTagValue();
        }
    }

    static {
        Companion = new AboutDialogFragment.Companion((J3.g_2) null);
        // TAG is the plain class name, so renaming the class changes the tag.
        String simpleName = AboutDialogFragment.class.getSimpleName();
        l_2.d(simpleName, "getSimpleName(...)");
        TAG = simpleName;
    }
}
