/*
 * Displays one share token with its instructions and a live countdown, and reports dismissal or
 * expiry to a listener. newInstance packs the token, expiration, accessor name and patient context
 * into the arguments bundle. onCreate copies them into fields, which onCreateView and the timer
 * then read. The countdown runs only between onResume and onPause, and each resume recomputes the
 * remaining time from the clock. The listener lives only in a field, not in the arguments, so it
 * must be set again with setListener on any new instance.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fragment showing a Share Everywhere token with a countdown to its expiration.
 */
public class ShareEverywhereTokenFragment extends Fragment {

    /**
     * Argument keys: each is written once in newInstance and read once in onCreate, so renaming
     * only one side loses that value.
     */
    private static final String ARG_SHARE_TOKEN = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_SHARE_TOKEN";
    private static final String ARG_EXPIRATION = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_EXPIRATION";
    private static final String ARG_ACCESSOR_NAME = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_ACCESSOR_NAME";
    private static final String ARG_PATIENT_CONTEXT = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_PATIENT_CONTEXT";

    /**
     * The active timer, or null while paused. startCountdown sets it and stopCountdown cancels and
     * clears it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Receives the dismiss and expiry callbacks; both callbacks are skipped while this is null.
     */
    private ShareTokenListener listener;
    private String shareToken;
    private Date expiration;
    private String accessorName;
    private PatientContext patientContext;

    /**
     * Listener for a {@link ShareEverywhereTokenFragment}.
     */
    public interface ShareTokenListener {
        /**
         * Called when the user dismisses the token.
         * @param shareToken The token being dismissed.
         */
        void onShareTokenDismissed(String shareToken);

        /**
         * Called when a token's expiration has been reached.
         * @param shareToken The token that has expired.
         */
        void onShareTokenExpired(String shareToken);
    }

    /**
     * Create a new instance.
     * @param shareToken Token to show.
     * @param expirationDate Expiration date of the token.
     * @param accessorName Accessor name shown in the instructions.
     * @param patientContext Patient context.
     * @return New instance.
     */
    public static ShareEverywhereTokenFragment newInstance(String shareToken, Date expirationDate, String accessorName, PatientContext patientContext) {
        ShareEverywhereTokenFragment fragment = new ShareEverywhereTokenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHARE_TOKEN, shareToken);
        // The expiration is stored as a Serializable and cast back to Date in onCreate, so the
        // stored type must stay Date.
        args.putSerializable(ARG_EXPIRATION, expirationDate);
        args.putString(ARG_ACCESSOR_NAME, accessorName);
        args.putParcelable(ARG_PATIENT_CONTEXT, patientContext);
        // Values go through the arguments bundle rather than constructor fields, so they are still
        // available when the framework recreates the fragment.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Without arguments, every field keeps whatever it already holds, which may be null.
        if (args == null) {
            return;
        }

        // Each field is read from the arguments only while it is still null, so a value this
        // instance already holds is never replaced.
        if (shareToken == null) {
            shareToken = args.getString(ARG_SHARE_TOKEN);
        }

        if (expiration == null) {
            expiration = (Date) args.getSerializable(ARG_EXPIRATION);
        }

        if (accessorName == null) {
            accessorName = args.getString(ARG_ACCESSOR_NAME);
        }

        if (patientContext == null) {
            patientContext = args.getParcelable(ARG_PATIENT_CONTEXT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_sew2_token_fragment, container, false);

        // The background takes the organization theme's background color only when the patient
        // context has an organization; otherwise the layout's own background stays.
        if (patientContext.getOrganization() != null) {
            view.setBackgroundColor(
                    patientContext.getOrganization()
                            .getTheme()
                            .getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        TextView instructions = view.findViewById(R.id.wp_share_everywhere_token_instructions);
        instructions.setText(buildTokenInstructions());

        TextView tokenText = view.findViewById(R.id.wp_share_everywhere_share_token);
        tokenText.setText(shareToken);

        ImageView dismissIcon = view.findViewById(R.id.wp_share_everywhere_dismiss_token_button_icon);
        TextView dismissTitle = view.findViewById(R.id.wp_share_everywhere_dismiss_token_button_title);
        // The dismiss icon and its label share the global theme's tint color; with no theme they
        // keep their layout colors.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int brandedColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            UiUtil.tintDrawable(dismissIcon.getDrawable(), brandedColor);
            dismissTitle.setTextColor(brandedColor);
        }
        LinearLayout dismissTokenButton = view.findViewById(R.id.wp_share_everywhere_dismiss_token_button);
        // Tapping the dismiss row goes through dismissToken, the same path that callers can use
        // directly.
        dismissTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissToken();
            }
        });

        return view;
    }

    /**
     * Notifies the listener that the current token was dismissed.
     */
    public void dismissToken() {
        // Does nothing when no listener is set, and the fragment never removes itself here.
        if (listener != null) {
            listener.onShareTokenDismissed(shareToken);
        }
    }

    /**
     * Set the listener to receive updates from changes in token state.
     * @param listener {@link ShareTokenListener}
     */
    public void setListener(ShareTokenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Send a focus event for the title text so accessibility services start on it.
        final TextView titleView = this.getView().findViewById(R.id.wp_share_everywhere_token_title);
        // The event is posted to the view's message queue, so it is sent after onStart returns
        // rather than during it.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting here recomputes the remaining time from the current clock, so time spent
        // paused is still counted down.
        startCountdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause stops ticks from updating the view and keeps onFinish from firing
        // while the fragment is not resumed.
        stopCountdown();
    }

    /**
     * Build the instructions with the Share Everywhere address colored and in bold.
     * @return The styled instructions.
     */
    private SpannableStringBuilder buildTokenInstructions() {
        // Starts as an empty string so the builder still gets text when no context is attached.
        String instructionsString = "";
        if (getContext() != null) {
            instructionsString = StringUtils.getFormattedString(getContext(), R.string.wp_share_everywhere_active_token_instructions, this.accessorName, "www.shareeverywhere.com");
        }
        SpannableStringBuilder instructions = new SpannableStringBuilder(instructionsString);
        // The styled range is found by searching the formatted text for the same address literal
        // that was passed as the format argument, so the two literals must match.
        int startSpan = instructionsString.indexOf("www.shareeverywhere.com");
        int endSpan = startSpan + "www.shareeverywhere.com".length();

        // The address is colored with the token card color resource.
        int color = getContext().getResources().getColor(
                R.color.wp_share_everywhere_token_card_color);
        // INCLUSIVE_EXCLUSIVE means text inserted at the start of the span takes the style, but
        // text inserted at its end does not.
        instructions.setSpan(new ForegroundColorSpan(color), startSpan, endSpan,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        instructions.setSpan(
                new StyleSpan(Typeface.BOLD), startSpan, endSpan,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return instructions;
    }

    /**
     * Start a countdown timer to update the remaining time for the token's expiration.
     */
    private void startCountdown() {
        Date now = new Date();
        // Remaining time is the stored expiration minus the device clock, so a skewed device clock
        // shifts the countdown shown.
        long millisUntilExpiration = expiration.getTime() - now.getTime();

        // Sets the label right away so it is correct before the timer's first tick.
        updateExpirationText(millisUntilExpiration);

        // Ticks once per second over the remaining time, and each tick reformats the label from
        // the milliseconds the timer reports.
        countDownTimer = new CountDownTimer(
                millisUntilExpiration,
                TimeUnit.SECONDS.toMillis(1)
        ) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateExpirationText(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Expiry is reported only through the listener; the fragment's own views are not
                // changed here.
                if (listener != null) {
                    listener.onShareTokenExpired(shareToken);
                }
            }
        };

        countDownTimer.start();
    }

    /**
     * Cancel the countdown timer for the token's expiration.
     */
    private void stopCountdown() {
        // Clearing the field makes a second call harmless and lets startCountdown create a fresh
        // timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Update the dynamic text showing when the token will expire.
     * @param millisUntilExpiration Milliseconds until the token will expire.
     */
    private void updateExpirationText(long millisUntilExpiration) {
        // Whole minutes come from truncating the milliseconds, and seconds are the whole seconds
        // modulo 60. For example, 125,000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as
        // 2:05.
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilExpiration);
        int seconds =
                (int) (TimeUnit.MILLISECONDS.toSeconds(millisUntilExpiration) % TimeUnit.MINUTES.toSeconds(1));
        // Locale.US keeps plain ASCII digits whatever the device locale, and %02d pads the seconds
        // to two digits.
        String prettyText = String.format(
                Locale.US,
                "%d:%02d",
                minutes,
                seconds
        );

        // The formatted time is inserted into a localized string resource, then written to the
        // expiration view inside this fragment's view.
        String expirationText = this.getContext().getString(R.string.wp_share_everywhere_token_expiration, prettyText);

        TextView expirationView = getView().findViewById(R.id.wp_share_everywhere_share_token_expiration);
        expirationView.setText(expirationText);
    }
}
