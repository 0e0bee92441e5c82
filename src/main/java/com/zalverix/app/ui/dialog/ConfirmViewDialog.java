package com.zalverix.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.zalverix.app.R;
import com.zalverix.app.util.LogUtil;

/**
 * Simple dialog which displays custom title and content supplied by the given views
 * <p/>
 * Can be used to ask driver to confirm some action by pressing OK button and then perform some action in the caller
 * activity
 */
public class ConfirmViewDialog extends DialogFragment {

    /**
     * Fields are set directly on the instance by the factory methods, not through setArguments(),
     * so onCreateDialog() reads whatever initialize() stored.
     */
    private static final String TAG = LogUtil.makeLogTag(ConfirmViewDialog.class);

    private Context context;
    private String title;
    private View view;
    private String positiveButtonText;
    private DialogInterface.OnClickListener positiveButtonListener;
    private String negativeButtonText;
    private DialogInterface.OnClickListener negativeButtonListener;

    /**
     * Static factory method
     *
     * @param context                Context
     * @param title                  Title
     * @param view                   View to display in the dialog
     * @param positiveButtonText     Text to display in the positive button
     * @param positiveButtonListener Will be invoked optionally on pressing positive button
     * @param negativeButtonText     Text to display in the negative button
     * @param negativeButtonListener Will be invoked optionally on pressing negative button
     * @return Instance of ConfirmViewDialog
     */
    public static ConfirmViewDialog getConfirmDialogInstance(Context context, String title, View view,
            String positiveButtonText, DialogInterface.OnClickListener positiveButtonListener, String negativeButtonText,
            DialogInterface.OnClickListener negativeButtonListener) {
        ConfirmViewDialog confirmViewDialog = new ConfirmViewDialog();
        confirmViewDialog.initialize(context, title, view, positiveButtonText, positiveButtonListener,
                negativeButtonText, negativeButtonListener);
        return confirmViewDialog;
    }

    /**
     * Static factory method
     *
     * @param context Context
     * @param title   Title
     * @param view    View to display in the dialog
     * @return Instance of ConfirmViewDialog
     */
    public static ConfirmViewDialog getViewDialogInstance(Context context, String title, View view) {
        ConfirmViewDialog viewDialog = new ConfirmViewDialog();
        String ok = context.getString(R.string.ok);
        // Null negative text and listener leave only the OK button. A null positive listener means
        // OK only closes the dialog.
        viewDialog.initialize(context, title, view, ok, null, null, null);
        return viewDialog;
    }

    private void initialize(Context context, String title, View view, String positiveButtonText,
            DialogInterface.OnClickListener positiveButtonListener, String negativeButtonText,
            DialogInterface.OnClickListener negativeButtonListener) {
        this.context = context;
        this.title = title;
        this.view = view;
        this.positiveButtonText = positiveButtonText;
        this.positiveButtonListener = positiveButtonListener;
        this.negativeButtonText = negativeButtonText;
        this.negativeButtonListener = negativeButtonListener;
    }

    /**
     * A dialog that the system recreates after a rotation or a process restore has lost its fields
     * and its caller's listeners, so it closes instead of showing empty; the driver opens it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.view == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Builds from the stored fields but uses getActivity() as the builder context, not the stored
     * context.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.title);
        builder.setView(this.view);
        // A null listener makes the button just dismiss the dialog without calling back into the
        // caller.
        builder.setPositiveButton(this.positiveButtonText, this.positiveButtonListener);
        builder.setNegativeButton(this.negativeButtonText, this.negativeButtonListener);

        return builder.create();
    }
}
