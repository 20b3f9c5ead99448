/*
 * Shows a banner card whose header, subtitle, icon, colours and optional action button all come
 * from a BannerViewModel. The child views are inflated and cached once at construction.
 * setViewModel then subscribes this view to each of the model's observables, and every listener
 * writes directly into those cached views. Both setViewModel entry points ignore any model that is
 * not a BannerViewModel and leave the current binding as it is. The action button calls the
 * model's loadContent when tapped.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.BannerViewModel;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.SessionUtil;

public class BannerView extends ConstraintLayout
    implements AppointmentItemView, AppointmentInfoBinding {

    private Button actionButton;
    private TextView headerLabel;
    private TextView contentLabel;
    private ImageView iconView;
    private CardView cardView;

    @Keep
    public BannerView(Context context) {
        super(context);
        initViews();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Each constructor calls this once, so the five cached views are looked up before any binding
     * runs. The layout is inflated with this view as its parent.
     */
    private void initViews() {
        inflate(getContext(), R.layout.wp_banner_view, this);

        cardView = findViewById(R.id.wp_banner_card_view);
        headerLabel = findViewById(R.id.wp_banner_header);
        contentLabel = findViewById(R.id.wp_banner_content_label);
        iconView = findViewById(R.id.wp_banner_icon);
        actionButton = findViewById(R.id.wp_banner_action_button);
    }

    @Override
    public void setViewModel(DetailItemViewModel viewModel) {
        // Only a BannerViewModel is passed on to the handler overload, which checks the type
        // again.
        if (!(viewModel instanceof BannerViewModel)) {
            return;
        }
        setViewModel(((AppointmentActionHandler) viewModel));
    }

    @Override
    public void setViewModel(AppointmentActionHandler baseViewModel) {
        if (!(baseViewModel instanceof BannerViewModel)) {
            return;
        }
        final BannerViewModel bannerViewModel = (BannerViewModel) baseViewModel;

        // Runs before every subscription below, so what it removes for this view cannot include
        // the subscriptions made next.
        PEBindingManager.unregisterObserver(this);

        bannerViewModel.headerText.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, DisplayText>() {
            @Override
            public void onChange(BannerView listener, DisplayText oldValue, DisplayText newValue) {
                // A null text is passed to SessionUtil.setLabelText as null instead of being
                // skipped. The colour and icon listeners below, by contrast, leave the view as it
                // was on null.
                String text = newValue == null ? null : newValue.getString(listener.getContext());
                SessionUtil.setLabelText(listener.headerLabel, text);
            }
        });

        bannerViewModel.subtitleText.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, DisplayText>() {
            @Override
            public void onChange(BannerView listener, DisplayText oldValue, DisplayText newValue) {
                String text = newValue == null ? null : newValue.getString(listener.getContext());
                SessionUtil.setLabelText(listener.contentLabel, text);
            }
        });

        bannerViewModel.isVisible.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, Boolean>() {
            @Override
            public void onChange(BannerView listener, Boolean oldValue, Boolean newValue) {
                // Null counts as hidden. Each true value installs a new click listener that
                // replaces the previous one, so a tap reaches the bannerViewModel captured by this
                // binding.
                if (newValue == null || !newValue) {
                    actionButton.setVisibility(GONE);
                }
                else {
                    actionButton.setVisibility(VISIBLE);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bannerViewModel.loadContent();
                        }
                    });
                }
            }
        });

        bannerViewModel.actionText.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, DisplayText>() {
            @Override
            public void onChange(BannerView listener, DisplayText oldValue, DisplayText newValue) {
                // A null value keeps whatever text the button already had.
                if (newValue != null) {
                    actionButton.setText(newValue.getString(listener.getContext()));
                }
            }
        });

        bannerViewModel.topPadding.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView listener, Integer oldValue, Integer newValue) {
                // The topPadding value is applied as the action button's background colour, and
                // bottomPadding as its text colour.
                if (newValue != null) {
                    actionButton.setBackgroundColor(newValue);
                }
            }
        });

        bannerViewModel.bottomPadding.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView listener, Integer oldValue, Integer newValue) {
                if (newValue != null) {
                    actionButton.setTextColor(newValue);
                }
            }
        });

        bannerViewModel.iconResource.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView listener, Integer oldValue, Integer newValue) {
                // Null icon or tint values keep the current image; a non-null tint is applied as a
                // colour filter over it.
                if (newValue != null) {
                    iconView.setImageResource(newValue);
                }
            }
        });

        bannerViewModel.iconTint.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView listener, Integer oldValue, Integer newValue) {
                if (newValue != null) {
                    iconView.setColorFilter(newValue);
                }
            }
        });

        bannerViewModel.backgroundColor.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView listener, Integer oldValue, Integer newValue) {
                if (newValue != null) {
                    // The background colour goes on the card, while textColor reaches only the
                    // header label.
                    cardView.setBackgroundColor(newValue);
                }
            }
        });

        bannerViewModel.textColor.subscribeWithInitial(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView listener, Integer oldValue, Integer newValue) {
                if (newValue != null) {
                    headerLabel.setTextColor(newValue);
                }
            }
        });
    }
}
