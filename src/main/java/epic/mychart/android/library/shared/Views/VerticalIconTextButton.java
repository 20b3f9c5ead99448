package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.itemlist.models.ListItemIcon;

/**
 * A button that displays all the contents of a {@link ListItemIcon} in a simple way.
 *
 */
public class VerticalIconTextButton extends LinearLayout {

    //region Views
    private ImageView iconView;
    private TextView textView;
    //endregion

    //region Constructors
    public VerticalIconTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VerticalIconTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    //endregion

    //region Initialization methods

    /**
     * Initializes the views
     */
    private void initViews() {
        View view = LinearLayout.inflate(getContext(), R.layout.wp_vertical_icon_text_button, this);
        iconView = view.findViewById(R.id.wp_icon_text_button_image_view);
        textView = view.findViewById(R.id.wp_icon_text_button_text_view);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            // The text is tinted only when a theme is available.
            textView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        // The button starts with no text and no image.
        setText(null);
        setImageDrawable(null);
    }
    //endregion

    //region Setters

    /**
     * Sets the size of the text for the button.
     *
     * @param unit The desired unit of measurement, a value from {@link android.util.TypedValue}.
     * @param size The new size of the text.
     */
    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }


    /**
     * Sets the bitmap for the button's image view.
     */
    public void setImageBitmap(Bitmap bitmap) {
        // Unlike setImageDrawable, the bitmap is not tinted.
        iconView.setImageBitmap(bitmap);
    }

    /**
     * Sets the drawable for the button's image view.
     */
    public void setImageDrawable(Drawable drawable) {
        // The drawable is tinted before display.
        UiUtil.tintDrawableWithTheme(getContext(), drawable);
        iconView.setImageDrawable(drawable);
        // Animatable drawables start playing as soon as they are set.
        if (drawable instanceof Animatable) {
            ((Animatable)drawable).start();
        }
    }

    /**
     * Sets the text for the button.
     */
    public void setText(String text) {
        textView.setText(text);
    }
    //endregion

    //region Public methods
    /**
     * Initializes the button properties from a {@link ListItemIcon}.
     *
     * @param listItemIcon The view model to use for this button
     */
    public void setViewModel(ListItemIcon listItemIcon) {
        // A null model clears both the text and the image.
        if (listItemIcon == null) {
            setText(null);
            setImageDrawable(null);
            return;
        }

        setText(listItemIcon.getText(getContext()));
        Drawable drawable = listItemIcon.getDrawable(getContext());
        // The drawable takes precedence. The bitmap is used only when there is no drawable, and
        // then without tinting.
        if (drawable != null) {
            setImageDrawable(drawable);
        } else {
            setImageBitmap(listItemIcon.getBitmap());
        }
    }
    //endregion
}
