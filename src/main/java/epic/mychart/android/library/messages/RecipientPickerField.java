/*
 * Single-choice field for picking a message recipient. show builds an AlertDialog from
 * RecipientListAdapter rows, and tapping a row selects it and closes the dialog. selectItem passes
 * the choice to the base class and then loads the chosen recipient's image into the image view
 * given to the constructor.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.customviews.SingleChoiceDialog;

public class RecipientPickerField extends SingleChoiceDialog<MessageRecipient> {

    private ProviderImageView providerImage;

    public RecipientPickerField(TextView textView, int titleResId, ProviderImageView providerImage) {
        super(textView, titleResId);
        this.providerImage = providerImage;
    }

    @Override
    protected int getItemCount()
    {
        return items.size();
    }

    @Override
    protected String getItemText(int Index)
    {
        return items.get(Index).getDisplayName();
    }

    @Override
    public void show(Activity c, View parentView)
    {
        // The dialog is built once and reused afterwards, so the row checked at first comes from
        // selectedIndex as it was when the dialog was built.
        if (dialog == null)
        {
            RecipientListAdapter adapter = new RecipientListAdapter(c, items);

            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(c.getString(titleResId));
            builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    selectItem(which);
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            dialog.setOwnerActivity(c);
        }
        dialog.show();
    }

    @Override
    public void selectItem(int selectedIndex)
    {
        super.selectItem(selectedIndex);
        // Only an index inside the item list changes the image; for example, -1 or an index past
        // the end leaves the image as it was after the base class handles the call.
        if (selectedIndex >= 0 && selectedIndex < getItemCount()) {
            MessageRecipient recipient = items.get(selectedIndex);
            providerImage.loadImage(recipient, recipient.getDisplayName());
        }
    }

    /**
     * Returns the image view given to the constructor, the one selectItem updates.
     */
    public ProviderImageView getProviderImage() {
        return providerImage;
    }
}
