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
import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.itemlist.models.ListItemIcon;

/**
 * A button that displays all the contents of a {@link ListItemIcon} in a simple way.
 *
 */
public class HorizontalIconTextButton extends LinearLayout {

    //region Views
    private ImageView iconView;
    private UnreadIndicatorView unreadIndicator;
    private TextView textView;
    //endregion

    //region Constructors
    public HorizontalIconTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HorizontalIconTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    //endregion

    //region Initialization methods

    /**
     * Initializes the views
     */
    private void initViews() {
        View view = LinearLayout.inflate(getContext(), R.layout.wp_horizontal_icon_text_button, this);
        this.setClipChildren(false);
        this.setClipToPadding(false);
        iconView = view.findViewById(R.id.wp_icon_text_button_image_view);
        unreadIndicator = view.findViewById(R.id.wp_icon_text_button_unread_indicator_view);
        textView = view.findViewById(R.id.wp_icon_text_button_text_view);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            textView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        setText(null);
        setImageDrawable(null);
    }
    //endregion

    //region Setters
        /**
         * Sets the bitmap for the button's image view.
         */
    private void setImageBitmap(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    /**
     * Sets the drawable for the button's image view.
     */
    private void setImageDrawable(Drawable drawable) {
        UiUtil.tintDrawableWithTheme(getContext(), drawable);
        iconView.setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable)drawable).start();
        }
    }

    /**
     * Sets the text for the button.
     */
    private void setText(String text) {
        textView.setText(text);
    }

    /**
     * Sets the unread indicator to be visible if unread is true and invisible otherwise.
     *
     * @param unread True if the unread indicator should be shown
     */
    public void setUnread(boolean unread) {
        unreadIndicator.setUnread(unread);
    }
    //endregion

    //region Public methods
    /**
     * Initializes the button properties from a {@link ListItemIcon}.
     *
     * @param listItemIcon The view model to use for this button
     */
    public void setViewModel(ListItemIcon listItemIcon) {
        if (listItemIcon == null) {
            textView.setText(null);
            setImageDrawable(null);
            return;
        }

        textView.setText(listItemIcon.getText(getContext()));

        UnreadIndicatorView.UnreadIndicatorStyle style = listItemIcon.getStyle();
        if (style != null) {
            unreadIndicator.setStyle(style);
            iconView.setVisibility(GONE);
        } else {
            Drawable drawable = listItemIcon.getDrawable(getContext());
            if (drawable != null) {
                setImageDrawable(drawable);
            } else {
                setImageBitmap(listItemIcon.getBitmap());
            }
            unreadIndicator.setVisibility(GONE);
        }
    }
    //endregion
}
