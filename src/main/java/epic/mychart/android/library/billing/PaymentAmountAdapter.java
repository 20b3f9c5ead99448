/*
 * Feeds a spinner of labeled payment amounts. getDropDownView builds each row with a title and a
 * currency-formatted amount, keeping the looked-up views in a holder stored as the view's tag.
 * getView reuses that binding and then hides the title for the closed spinner. An entry with no
 * amount shows the text passed to setDefaultAmount, or no text when none is set.
 */
package epic.mychart.android.library.billing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.List;

public class PaymentAmountAdapter extends BaseAdapter implements SpinnerAdapter {
    private final List<PaymentAmount> amounts;
    private final Activity activity;
    /**
     * Shown as the amount of any entry whose BigDecimal is null; the current value is used on each
     * bind.
     */
    private String defaultAmount;

    private static class AmountViewHolder {
        TextView titleText;
        TextView amountText;
    }

    public PaymentAmountAdapter(List<PaymentAmount> amounts, Activity activity) {
        this.amounts = amounts;
        this.activity = activity;
    }

    public void setDefaultAmount(String defaultAmount) {
        this.defaultAmount = defaultAmount;
    }

    @Override
    public int getCount() {
        return amounts.size();
    }

    @Override
    public PaymentAmount getItem(int position) {
        return amounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0, so IDs do not distinguish rows.
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        AmountViewHolder holder;
        // A fresh view gets its holder as tag; a reused convertView must be one this adapter
        // inflated, since its tag is cast to AmountViewHolder.
        if (convertView == null) {
            holder = new AmountViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.wp_bil_payment_amount_list_item, parent, false);
            holder.titleText = (TextView) view.findViewById(R.id.PaymentAmountListItem_Title);
            holder.amountText = (TextView) view.findViewById(R.id.PaymentAmountListItem_Amount);
            view.setTag(holder);
        } else {
            holder = (AmountViewHolder) view.getTag();
        }

        PaymentAmount paymentAmount = amounts.get(position);
        // A null entry hides both texts; non-null entries reset them to VISIBLE because a recycled
        // view may still carry GONE, including the title hidden by getView.
        if (paymentAmount != null) {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.amountText.setVisibility(View.VISIBLE);

            holder.titleText.setText(paymentAmount.getLabel());

            if (paymentAmount.getAmount() != null) {
                holder.amountText.setText(SessionUtil.formatCurrency(paymentAmount.getAmount()));
            } else {
                // An empty or unset default falls back to no text.
                String specialAmountText = StringUtilities.isEmpty(defaultAmount) ? "" : defaultAmount;
                holder.amountText.setText(specialAmountText);
            }
        } else {
            holder.titleText.setVisibility(View.GONE);
            holder.amountText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View dropDownView = getDropDownView(position, convertView, parent);
        // The holder comes from the tag that getDropDownView set on this view.
        AmountViewHolder holder = (AmountViewHolder) dropDownView.getTag();
        // The closed spinner shows only the amount text, so the title is hidden.
        holder.titleText.setVisibility(View.GONE);
        return dropDownView;
    }
}
