package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * A dot shown next to an item the patient has not read yet; nothing is drawn once it is read.
 * The dot has the organization's unread indicator color.
 */
public class UnreadIndicatorView extends View {

    /**
     * The kind of item the indicator belongs to, read out by accessibility services.
     */
    public enum UnreadIndicatorStyle {
        DEFAULT,
        LAB_RESULT,
        IMAGING_RESULT,
        PROCEDURE_RESULT,
        OTHER_RESULT,
        VISIT_AVS,
        VISIT_NOTE,
        BILLING_STATEMENT
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean unread;
    private UnreadIndicatorStyle style = UnreadIndicatorStyle.DEFAULT;

    public UnreadIndicatorView(Context context) {
        this(context, null);
    }

    public UnreadIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnreadIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFF2A7BB8);
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
        invalidate();
    }

    public boolean isUnread() {
        return unread;
    }

    public void setStyle(UnreadIndicatorStyle style) {
        this.style = style == null ? UnreadIndicatorStyle.DEFAULT : style;
        invalidate();
    }

    public UnreadIndicatorStyle getStyle() {
        return style;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!unread) {
            return;
        }
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            dotPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR));
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, dotPaint);
    }
}
