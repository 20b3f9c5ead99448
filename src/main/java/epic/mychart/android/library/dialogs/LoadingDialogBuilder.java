/*
 * Builds an AlertDialog whose whole content is a loading layout with a message line and a progress
 * bar, using a style without a minimum width. The text and the indeterminate flag are stored on
 * the builder and applied only in create(). The standard setMessage overloads are routed into the
 * same stored text, so ordinary builder calls set the loading message.
 */
package epic.mychart.android.library.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

public class LoadingDialogBuilder extends AlertDialog.Builder{
    /**
     * Defaults to true, so the bar spins unless setIndeterminate(false) is called before create().
     */
    private boolean indeterminate = true;
    private CharSequence message;

    /**
     * @param context The context used by the builder.
     */
    public LoadingDialogBuilder(Context context){
        super(context, R.style.WP_Compat_Dialog_Light_NoMinWidth);
    }

    /**
     * @param resId the message to display in the dialog
     */
    public LoadingDialogBuilder setLoadingMessage(int resId){
        // The resource is resolved immediately through the builder's context, so the stored value
        // is plain text.
        message = getContext().getString(resId);
        return this;
    }

    /**
     * @param message the message text to display
     */
    public LoadingDialogBuilder setLoadingMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    @SuppressLint("InflateParams")
    @Override
    public AlertDialog create(){
        //Create loading dialog view
        final AlertDialog alertDialog = super.create();
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        FrameLayout dialogFrameLayout = new FrameLayout(getContext());
        // The FrameLayout only supplies layout parameters for inflation; the view is attached to
        // the dialog by setView.
        View dialogView = inflater.inflate(R.layout.wp_loading_dialog, dialogFrameLayout, false);
        alertDialog.setView(dialogView);

        TextView loadingMessage = dialogView.findViewById(R.id.wp_loading_message);
        // When no message was set, message is null and the TextView shows no text.
        loadingMessage.setText(message);

        ProgressBar loadingProgressBar = dialogView.findViewById(R.id.Loading_Progress);
        loadingProgressBar.setIndeterminate(this.indeterminate);

        return alertDialog;
    }

    // The builder's message is shown as the loading text
    @Override
    public AlertDialog.Builder setMessage(int resId) {
        // Stores the text as the loading message instead of passing it to the base builder, so it
        // appears in the custom layout and not in the standard message area.
        setLoadingMessage(resId);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        setLoadingMessage(message);
        return this;
    }

    /**
     * Set indeterminate
     *
     * @param value true or false
     */
    public LoadingDialogBuilder setIndeterminate(boolean value) {
        this.indeterminate = value;
        return this;
    }
}
