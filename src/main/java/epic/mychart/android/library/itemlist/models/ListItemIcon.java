package epic.mychart.android.library.itemlist.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;

import epic.mychart.android.library.customobjects.DisplayText;

/**
 * An encapsulating class for icons in the item list.
 * Includes a string and either an id or bitmap.
 */
public class ListItemIcon {
    /**
     * An icon is described by a label plus one of a resource ID, a bitmap or an unread-indicator
     * style. Whichever were not set stay null.
     */
    private DisplayText label;
    private Integer resourceId;
    private Bitmap bitmap;

    private UnreadIndicatorView.UnreadIndicatorStyle style;


    /**
     * Creates a new ListItemIcon
     */
    public ListItemIcon() {

    }

    /**
     * Returns the image of this item.
     * @return The image of this item.
     */
    public Bitmap getBitmap(){
        return bitmap;
    }

    /**
     * Returns the icon of this item.
     * @param context The specified context for the item.
     * @return The icon of this item.
     */
    public Drawable getDrawable(Context context) {
        // Returns null when no resource ID was set, so a bitmap-only or style-only icon yields no
        // drawable.
        Drawable icon = null;
        if (resourceId != null) {
            icon = context.getDrawable(resourceId);
        }
        return icon;
    }

    /**
     * Returns the title/description of this item.
     * @return The title/description of this item.
     */
    public String getText(Context context){
        // A null label gives null text, not an empty string.
        return label == null ? null : label.getString(context);
    }

    public UnreadIndicatorView.UnreadIndicatorStyle getStyle(){
        return this.style;
    }
    /**
     * Sets the image/bitmap for this item.
     * @param bitmap The image/bitmap to be used for this item.
     */
    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    /**
     * Sets the ID for this item. The actual icon will be fetched at runtime.
     * @param resourceId The id for this icon.
     */
    public void setResourceId(Integer resourceId){
        this.resourceId = resourceId;
    }

    /**
     * Sets the title/description for this item.
     * @param label The value to be used for the title/description
     */
    public void setLabel(DisplayText label) {
        this.label = label;
    }

    /**
     * Creates a ListItemIcon with a label and an icon resource id
     */
    public ListItemIcon(DisplayText label, Integer resourceId) {
        setLabel(label);
        setResourceId(resourceId);
    }

    /**
     * Creates a ListItemIcon with a label and a bitmap
     */
    public ListItemIcon(DisplayText label, Bitmap bitmap) {
        setLabel(label);
        setBitmap(bitmap);
    }

    /**
     * The style is assigned only here and has no setter, so it cannot change after construction.
     */
    public ListItemIcon(DisplayText label, UnreadIndicatorView.UnreadIndicatorStyle style) {
        setLabel(label);
        this.style = style;
    }

}
