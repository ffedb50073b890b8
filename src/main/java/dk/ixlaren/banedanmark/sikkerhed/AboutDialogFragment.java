/*
 * Shows an about dialog whose message joins text from the registered RuleRepository with a
 * formatted version string, and has one OK button. The constructor fetches RuleRepository from the
 * ServiceLocator and throws if it is missing, so BaneDkApplication must have registered it before
 * this fragment is created. TAG holds the simple class name, set once in the static block and
 * exposed through Companion.getTagName as the tag under which the dialog is shown.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.rules.RuleRepository;

import java.util.Arrays;

import services.ServiceLocator;

public final class AboutDialogFragment extends DialogFragment {
    public static final Companion Companion;
    private static final String TAG;
    private final RuleRepository service;

    public AboutDialogFragment() {
        // A registered object of the wrong type counts as missing, so it ends in the same
        // IllegalArgumentException as no entry at all.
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

    private final String buildVersionText() {
        String template = getString(R.string.about_version);

        // Version name and version code
        Object[] args = new Object[] { "1.3.35", 91 };
        // The template's placeholders receive the version name first and the version code second,
        // so their order in the string resource must match.
        java.lang.String text = String.format(template, Arrays.copyOf(args, args.length));
        return text;
    }

    /**
     * Nothing to do here, because the dialog already dismisses itself on a positive button click.
     */
    private static final void onDialogClick(DialogInterface dialog, int which) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        // The two texts are joined with no separator, so any spacing or line break has to come
        // from getAppInfoText or the template.
        alertDialog.setMessage(this.service.getAppInfoText() + this.buildVersionText()).setIcon(R.drawable.ic_dialog).setTitle(R.string.dialog_title).setPositiveButton(android.R.string.ok, (dialog, which) -> {
            onDialogClick(dialog, which);
        });
        AlertDialog dialog = alertDialog.create();
        return (Dialog) dialog;
    }

    public static final class Companion {
        private Companion() {
        }

        public final String getTagName() {
            return AboutDialogFragment.getTagValue();
        }
    }

    static {
        Companion = new AboutDialogFragment.Companion();
        String simpleName = AboutDialogFragment.class.getSimpleName();
        TAG = simpleName;
    }
}
