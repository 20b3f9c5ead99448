/*
 * Compound view that inflates the barcode layout and holds a barcode image with an optional
 * set-number label. Callers supply the bitmap and set number through setBarcode, the accessibility
 * description through setBarcodeDescription, and a themed border through applyBorderTheme. The
 * whole view is hidden while there is no bitmap.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;

public class CovidBarcodeView extends LinearLayout {

    private View rootView;
    private ImageView barcodeImage;
    private TextView setNumberText;

    public CovidBarcodeView(Context context) {
        super(context);
        initViews(context);
    }

    public CovidBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CovidBarcodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.covid_barcode, this);
        barcodeImage = rootView.findViewById(R.id.wp_covid_barcode_card_image);
        setNumberText = rootView.findViewById(R.id.wp_covid_barcode_card_set_number);
    }

    /**
     * Screen readers announce this text for the barcode image.
     */
    public void setBarcodeDescription(String contentDescriptionStr) {
        barcodeImage.setContentDescription(contentDescriptionStr);
    }

    /**
     * appliedTheme must be non-null, and the drawable resource must be a GradientDrawable for the
     * cast to succeed. The stroke is 2dp rounded to pixels, for example 6px at density 3, drawn in
     * the branded tint colour over a white fill.
     */
    public void applyBorderTheme(IPETheme appliedTheme) {
        GradientDrawable border = ((GradientDrawable)ResourcesCompat.getDrawable(getResources(), R.drawable.covid_barcode_border, null));
        if (border != null) {

            float borderRadiusPixels = UiUtil.dpToPx(getContext(), 2.0f);
            border.setStroke(Math.round(borderRadiusPixels),
                    appliedTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            border.setColor(getResources().getColor(R.color.wp_White));
            barcodeImage.setBackground(border);
        }
    }

    /**
     * A null bitmap hides the whole view. A bitmap shows it and sets the image. A null set number
     * leaves the label's earlier text and visibility unchanged, so a label shown by a previous
     * call stays visible.
     */
    public void setBarcode(Bitmap barcode, String setNumber) {
        if (barcode == null) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            barcodeImage.setImageBitmap(barcode);
            if (setNumber != null) {
                setNumberText.setText(setNumber);
                setNumberText.setVisibility(View.VISIBLE);
            }
        }
    }
}
