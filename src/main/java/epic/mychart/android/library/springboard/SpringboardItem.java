package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Represents an item to be displayed in the My {@literal <Org>} Menu.
 */
interface SpringboardItem
{
    /**
     * Returns the sort order of the item.
     *
     * @return  The integer sort order of the item.
     */
    int getSortOrder();


    /**
     * Returns the {@link String} representation of the text for this item.
     *
     * @return  A string representing the text to be displayed with this item in the My {@literal <Org>} Menu.
     */
    String getTitle();


    /**
     * Returns an icon {@link Drawable} for the springboard item.
     *
     * @param context           {@link Context} that the drawable is to be used in.
     * @return                  A {@link Drawable} for this item to be displayed in the Springboard.
     */
    Drawable getIcon(Context context);
    /**
     * Builds the Intent that is launched when this item is selected.
     */
    Intent createIntent(Context context);
}
