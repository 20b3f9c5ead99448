/*
 * Shows an appointment barcode in a section that can be expanded or collapsed, with a header, a
 * detail line and a key line, all bound to a BarcodeViewModel. setViewModel tints the chevron,
 * wires the header and chevron taps, then subscribes to the model. Taps go through toggleSection,
 * which reads the holder's visibility and flips it with a spoken announcement; the model's
 * expanded value sets the state silently. Square bitmaps are treated as 2D codes and scaled to a
 * fixed side; any other shape is stretched to the measured view width at a fixed height.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.BarcodeViewModel;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.SessionUtil;

public class BarcodeView extends FrameLayout
    implements AppointmentInfoBinding {

    private TextView headerLabel;
    private TextView detailLabel;
    private TextView keyLabel;
    private ImageView barcodeImage;
    private ImageView chevronIcon;
    private LinearLayout holderLayout;

    @Keep
    public BarcodeView(Context context) {
        super(context);
        initViews();
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates the layout into this frame and caches the labels, image, chevron and holder. The
     * root frame it looks up is not kept.
     */
    private void initViews() {
        View view = inflate(getContext(), R.layout.wp_barcode_view, this);

        FrameLayout rootView = view.findViewById(R.id.wp_barcode_root_view);
        detailLabel = view.findViewById(R.id.wp_barcode_detail_label);
        barcodeImage = view.findViewById(R.id.wp_barcode_image_view);
        keyLabel = view.findViewById(R.id.wp_barcode_key_label);
        headerLabel = view.findViewById(R.id.wp_barcode_header_label);
        chevronIcon = view.findViewById(R.id.wp_chevron_icon);
        holderLayout = view.findViewById(R.id.wp_barcode_holder);
    }

    /**
     * The holder's visibility is the only record of state. Collapsed hides it and sets the chevron
     * to 0 degrees; expanded shows it and sets 180 degrees. The content description always changes
     * to match, but the same text is spoken only when shouldAnnounce is true, as it is for taps.
     */
    private void setCollapsed(boolean isCollapsed, boolean shouldAnnounce) {
        if (isCollapsed) {
            holderLayout.setVisibility(View.GONE);
            chevronIcon.setRotation(0);

            String collapsedText = getResources().getString(R.string.wp_appointment_barcode_section_collapsed_ax);
            chevronIcon.setContentDescription(collapsedText);
            if (shouldAnnounce) {
                announceForAccessibility(collapsedText);
            }
        }
        else {
            holderLayout.setVisibility(View.VISIBLE);
            chevronIcon.setRotation(180);

            String expandedText = getResources().getString(R.string.wp_appointment_barcode_section_expanded_ax);
            chevronIcon.setContentDescription(expandedText);
            if (shouldAnnounce) {
                announceForAccessibility(expandedText);
            }
        }
    }

    private void setupListeners() {
        // With no theme, the chevron keeps its layout colour. Both the header and the chevron
        // toggle the section.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            chevronIcon.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        headerLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection();
            }
        });
        chevronIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection();
            }
        });
    }

    private void toggleSection() {
        // A visible holder means the section is open, so true here collapses it, and a hidden
        // holder gives false, which expands it.
        boolean isCollapsed = holderLayout.getVisibility() == View.VISIBLE;
        setCollapsed(isCollapsed, true);
    }

    @Override
    public void setViewModel(AppointmentActionHandler baseViewModel) {
        if(!(baseViewModel instanceof BarcodeViewModel)) {
            return;
        }
        // Runs on every successful binding; setOnClickListener replaces the earlier click
        // listeners instead of adding more.
        setupListeners();

        final BarcodeViewModel viewModel = (BarcodeViewModel) baseViewModel;

        PEBindingManager.unregisterObserver(this);

        viewModel.detailText.subscribeWithInitial(this, new IPEChangeEventListener<BarcodeView, DisplayText>() {
            @Override
            public void onChange(BarcodeView listener, DisplayText oldValue, DisplayText newValue) {
                String text = newValue == null ? null : newValue.getString(listener.getContext());
                SessionUtil.setLabelText(listener.detailLabel, text);
            }
        });

        viewModel.barcodeBitmap.subscribeWithInitial(this, new IPEChangeEventListener<BarcodeView, Bitmap>() {
            @Override
            public void onChange(final BarcodeView listener, Bitmap oldBitmap, final Bitmap newBitmap) {
                // A null bitmap hides the image entirely.
                if (newBitmap == null) {
                    listener.barcodeImage.setVisibility(View.GONE);
                }
                else {
                    listener.barcodeImage.setVisibility(View.VISIBLE);
                    // Equal sides mark a 2D code drawn at the fixed side length. Adding 0.5 before
                    // the int cast rounds to the nearest pixel: 120.6 px gives 121 and 120.4 px
                    // gives 120. Scaling is done without filtering.
                    if (newBitmap.getHeight() == newBitmap.getWidth()) {
                        int width = (int) (getResources().getDimension(R.dimen.wp_appointment_2dbarcodeside) + 0.5f);
                        listener.barcodeImage.setImageBitmap(Bitmap.createScaledBitmap(newBitmap, width, width, false));
                    }
                    else {
                        // Any other shape is treated as a 1D code; the image fills its parent's
                        // width, and the real pixel width is known only after layout.
                        listener.barcodeImage.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        // This listener waits for a measured width, then scales once and removes
                        // itself.
                        listener.barcodeImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int width = listener.barcodeImage.getWidth();
                                // Each pass that still has no width keeps the listener attached.
                                // Later, a view 1080 px wide with a height dimension of 60.5 px
                                // gives a 1080 by 61 bitmap.
                                if (width <= 0) {
                                    return;
                                }
                                listener.barcodeImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                int height = (int) (getResources().getDimension(R.dimen.wp_appointment_1dbarcodeheight) + 0.5f);
                                listener.barcodeImage.setImageBitmap(Bitmap.createScaledBitmap(newBitmap, width, height, false));
                            }
                        });
                    }
                }
            }
        });

        viewModel.keyText.subscribeWithInitial(this, new IPEChangeEventListener<BarcodeView, DisplayText>() {
            @Override
            public void onChange(BarcodeView listener, DisplayText oldValue, DisplayText newValue) {
                String text = newValue == null ? null : newValue.getString(listener.getContext());
                SessionUtil.setLabelText(listener.keyLabel, text);
            }
        });

        viewModel.expanded.subscribeWithInitial(this, new IPEChangeEventListener<BarcodeView, Boolean>() {
            @Override
            public void onChange(BarcodeView listener, Boolean oldValue, Boolean newValue) {
                // A null value here would throw when unboxed. true means expanded, so it is negated
                // for isCollapsed, and the change is not announced.
                setCollapsed(!newValue, false);
            }
        });
    }
}
