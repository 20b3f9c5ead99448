/*
 * Fills each row of a bill list from a BillSummary, using the wp_bil_list_item layout passed to
 * BaseListAdapter. createHolder looks up the row's child views once and keeps them in a
 * BillListViewHolder. bindHolder casts that holder back and sets every view for the summary at
 * that position. Rows are reused, so bindHolder sets visibility on each optional view in both
 * branches of its checks, and a row shown earlier for another bill keeps none of that bill's
 * layout. The pay button carries its BillSummary as its view tag, so a click handler can tell
 * which bill was chosen.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseListAdapter;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

public class BillListAdapter extends BaseListAdapter<BillSummary> {

    public BillListAdapter(Context context, List<BillSummary> billSummaries) {
        super(context, R.layout.wp_bil_list_item, billSummaries);
    }

    /**
     * Holds the row's looked-up child views so bindHolder can reach them without searching the
     * view tree on each bind.
     */
    private static class BillListViewHolder {
        View rootView;
        TextView titleView;
        TextView serviceAreaView;
        TextView serviceTypeView;
        TextView accountNumberView;
        TextView dueByView;
        View outstandingBalanceView;
        TextView outstandingBalanceAmountView;
        LinearLayout payBillButton;
        ImageView buttonIcon;
        TextView payBillTextView;
    }

    /**
     * Sets the row's click state from a patient tag. If Session.hasPatientTag finds the given tag
     * for the current patient, the row is made non-clickable. Otherwise it is made clickable but
     * disabled. Only the second branch touches the enabled flag.
     */
    private void updatePayButtonState(BillListViewHolder vh, String hasPermissionToView) {
        if (Session.hasPatientTag(hasPermissionToView, Session.getUserAsPatient())) {
            vh.rootView.setClickable(false);
        } else {
            vh.rootView.setClickable(true);
            vh.rootView.setEnabled(false);
        }
    }

    @Override
    protected Object createHolder(View view) {
        BillListViewHolder vh = new BillListViewHolder();
        vh.titleView = (TextView) view.findViewById(R.id.BillingListItem_Title);
        vh.serviceAreaView = (TextView) view.findViewById(R.id.BillingListItem_ServiceArea);
        vh.serviceTypeView = (TextView) view.findViewById(R.id.BillingListItem_ServiceType);
        vh.accountNumberView = (TextView) view.findViewById(R.id.BillingListItem_AccountNumber);
        vh.dueByView = (TextView) view.findViewById(R.id.BillingListItem_DueBy);
        vh.outstandingBalanceView = view.findViewById(R.id.BillingListItem_OutstandingBalance);
        // The amount text is looked up inside the outstanding-balance container rather than in the
        // whole row.
        vh.outstandingBalanceAmountView = (TextView) vh.outstandingBalanceView.findViewById(R.id.BillingListItem_OutstandingBalanceAmount);
        TextView outstandingBalanceSubTitle = vh.outstandingBalanceView.findViewById(R.id.BillingListItem_OutstandingBalanceSubTitle);
        vh.payBillButton = (LinearLayout) view.findViewById(R.id.BillingListItem_PayBillTextButton);
        vh.buttonIcon = (ImageView) view.findViewById(R.id.wp_billingListItem_buttonicon);
        vh.payBillTextView = (TextView) vh.payBillButton.findViewById(R.id.BillingListItem_PayBillText);
        // Kept so bindHolder can change the click and enabled state of the whole row.
        vh.rootView = view;
        return vh;
    }

    @Override
    protected void bindHolder(int position, BillSummary billSummary, Object viewHolder, Context context) {
        BillListViewHolder vh = (BillListViewHolder) viewHolder;

        // Make the row unclickable if the user has the tag for this account type
        switch (billSummary.getBillingAccountType()) {
            case PB:
                updatePayButtonState(vh, "ACCOUNTDETAILS");
                break;
            case HB:
                updatePayButtonState(vh, "HBACCOUNTDETAILS");
                break;
            case SBO:
                updatePayButtonState(vh, "SBOACCOUNTDETAILS");
                break;
            default:
                vh.rootView.setClickable(true);
                vh.rootView.setEnabled(false);
                break;
        }

        // Set title view
        vh.titleView.setVisibility(View.VISIBLE);
        // The headline is the payable amount formatted as currency. Its colour comes from
        // BillingUtils, worked out from the same summary.
        String title = SessionUtil.formatCurrency(billSummary.getPayableAmount());
        vh.titleView.setText(title);
        int color = BillingUtils.getAccountSummaryColor(getContext(), billSummary);
        vh.titleView.setTextColor(color);

        // Set the 'due by'
        String accountSummaryText = BillingUtils.getAccountSummaryText(getContext(), billSummary);
        vh.dueByView.setText(accountSummaryText);

        // Set service area
        vh.serviceAreaView.setVisibility(View.VISIBLE);
        vh.serviceAreaView.setText(billSummary.getAccount().getServiceAreaName());

        // Set service type
        int accountTypeStringRes;
        // SBO accounts hide the service-type line. The other types show the string resource that
        // BillingUtils maps from the account type.
        if (billSummary.getBillingAccountType() != BillSummary.BillingAccountType.SBO) {
            vh.serviceTypeView.setVisibility(View.VISIBLE);
            accountTypeStringRes = BillingUtils.getAccountTypeStringRes(billSummary.getBillingAccountType());
            vh.serviceTypeView.setText(accountTypeStringRes);
        } else {
            vh.serviceTypeView.setVisibility(View.GONE);
        }

        // Set account number
        String accountNumberText = BillingUtils.getAccountNumberText(getContext(), billSummary.getAccount());
        vh.accountNumberView.setText(accountNumberText);

        // Set the outstanding balance
        if (!billSummary.isPayableMatchingBalance()) {
            vh.outstandingBalanceView.setVisibility(View.VISIBLE);
            vh.outstandingBalanceAmountView.setText(SessionUtil.formatCurrency(billSummary.getStatementBalance()));
        } else {
            vh.outstandingBalanceView.setVisibility(View.GONE);
        }

        // Set pay button
        if (billSummary.isAcceptPayment()) {
            // Load drawable
            Drawable drawable = ContextCompat.getDrawable(getContext(), LocaleUtil.isUnitedStatesLocale() ? R.drawable.wp_icon_pay_copay : R.drawable.wp_icon_pay_copay_world);

            // Resize drawable to the card button size
            int iconSize = (int) context.getResources().getDimension(R.dimen.wp_card_button);
            // The bounds are square, and each side is the wp_card_button dimension truncated to
            // whole pixels. The locale check before this picks a different icon for the United
            // States than for other locales.
            drawable.setBounds(0, 0, iconSize, iconSize);

            // Tint the icon
            UiUtil.tintDrawableWithTheme(context, drawable);

            // Set the drawable on the view
            vh.buttonIcon.setImageDrawable(drawable);

            vh.payBillButton.setVisibility(View.VISIBLE);
            // Storing the summary as the button's tag lets a click handler on the button get this
            // row's bill.
            vh.payBillButton.setTag(billSummary);
        } else {
            // Hidden when the summary does not accept payment, so a reused row never shows a
            // button left over from another bill.
            vh.payBillButton.setVisibility(View.GONE);
        }

        // Set the tint color to the text views that need to match the brand color
        IPETheme theme = ContextProvider.getTheme();
        // Without a theme, the three text views keep the colours they already have. The
        // service-type view is tinted even when it is hidden.
        if (theme != null) {
            int brandedColor = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
            vh.serviceAreaView.setTextColor(brandedColor);
            vh.serviceTypeView.setTextColor(brandedColor);
            vh.payBillTextView.setTextColor(brandedColor);
        }
    }
}
