/*
 * Shows the community rules, read from an HTML string resource, in an untitled alert with one OK
 * button that records acceptance in the UserData preferences before closing.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import app.honestly.R;

public class RulesDialogFragment extends DialogFragment {
	
	/**
	 * Takes no arguments; the dialog needs nothing beyond the Activity's resources.
	 */
	public static RulesDialogFragment newInstance() {
		return new RulesDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(null)
            .setMessage(
                    Html.fromHtml(getActivity().getResources().getString(R.string.rules))
            )
            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only this button writes the flag, so closing the dialog any other way leaves
                    // it unset; apply saves it in the background.
                    getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putBoolean("acceptRules20160419", true).apply();

                    dialog.dismiss();
                }
            });

        return builder.create();

	}
}
