/*
 * Binds past payments into list rows for BaseListAdapter. createHolder looks up the title,
 * subtitle and amount views of a row view, and bindHolder fills them from one RecentPayment. The
 * title joins the payment date, in the DATE format type, with the payment source; the subtitle is
 * the description, and the amount is currency formatted.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseListAdapter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

public class RecentPaymentAdapter extends BaseListAdapter<RecentPayment> {

    private static class RecentPaymentViewHolder {
        TextView titleText;
        TextView subtitleText;
        TextView amountText;
    }

    public RecentPaymentAdapter(Context context, int layout, List<RecentPayment> items) {
        super(context, layout, items);
    }

    @Override
    protected Object createHolder(View v) {
        RecentPaymentViewHolder holder = new RecentPaymentViewHolder();
        holder.titleText = (TextView) v.findViewById(R.id.RecentPaymentListItem_Title);
        holder.subtitleText = (TextView) v.findViewById(R.id.RecentPaymentListItem_SubTitle);
        holder.amountText = (TextView) v.findViewById(R.id.RecentPaymentListItem_PaymentAmount);
        return holder;
    }

    @Override
    protected void bindHolder(int position, RecentPayment item, Object holder, Context context) {
        RecentPaymentViewHolder viewHolder = (RecentPaymentViewHolder) holder;
        // The date is formatted with the adapter's context field.
        String formattedDate = DateUtil.formatDateOfType(this.context,
                                                         item.getDate(),
                                                         DateUtil.DateFormatType.DATE);

        // The title format string receives the formatted date first and the payment source second.
        viewHolder.titleText.setText(getContext().getString(R.string.wp_billing_past_payment_title,
                                                            formattedDate,
                                                            item.getSource()));
        viewHolder.subtitleText.setText(item.getDescription());
        // The amount goes through the shared currency formatter used by the other billing lists.
        viewHolder.amountText.setText(SessionUtil.formatCurrency(item.getAmount()));
    }
}
