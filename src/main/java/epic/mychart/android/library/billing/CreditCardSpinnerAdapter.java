package epic.mychart.android.library.billing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

import java.util.List;

/**
 * An adapter which represents a list of credit cards, and an "add credit card" option.
 */
public class CreditCardSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Looks up the row views once; the holder is cached in the view tag by getViewHolder.
     */
    private static class CreditCardViewHolder {
        final View itemView;
        final ImageView brandImage;
        final TextView titleText;
        final TextView last4Text;
        final TextView expirationText;
        final TextView selectedCheckbox;
        final TextView addCardLabel;

        public CreditCardViewHolder(View view) {
            itemView = view;
            brandImage = view.findViewById(R.id.CreditCardListItem_Brand);
            titleText = view.findViewById(R.id.CreditCardListItem_Title);
            last4Text = view.findViewById(R.id.CreditCardListItem_Last4Digits);
            expirationText = view.findViewById(R.id.CreditCardListItem_ExpirationDate);
            selectedCheckbox = view.findViewById(R.id.CreditCardListItem_SelectedCardCheckbox);
            addCardLabel = view.findViewById(R.id.CreditCardListItem_AddCardLabel);
        }
    }

    // List of credit cards to be displayed
    private List<CreditCard> cards;

    /**
     * Defaults to 0, so the first card shows as selected until setSelectedPosition is called.
     */
    private int selectedPosition;

    private Activity activity;

    public CreditCardSpinnerAdapter(List<CreditCard> cards, Activity activity) {
        this.cards = cards;

        this.activity = activity;
    }

    @Override
    public int getCount() {
        // One extra row at the end for adding a card; with no cards the count is 1.
        return cards.size() + 1;
    }

    @Override
    public CreditCard getItem(int position) {
        if (position < cards.size()) {
            return cards.get(position);
        } else {
            // The add-card row, at index cards.size(), has no card.
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The add-card row never shows the selected mark, even if selectedPosition points at it.
        boolean selected = !isAddCardPosition(position) && position == selectedPosition;
        return getRowView(position, convertView, parent, selected);
    }

    /**
     * Binds the data for a single credit card to the view.
     */
    private void bindCard(CreditCardViewHolder holder, CreditCard card, boolean selected) {
        if (card != null) {
            holder.titleText.setText(card.getCardHolderName());
            holder.expirationText.setText(activity.getString(R.string.wp_billing_creditcardexpirationdate, card.getExpirationMonth(), card.getExpirationYear()));
            holder.last4Text.setText(activity.getString(R.string.wp_billing_creditcardlastfour, card.getLastFourDigits()));
            // The brand value must parse as an integer, or this throws; a 0 resource means there
            // is no icon, and the image is hidden.
            int brandResourceId = BillingUtils.getCardBrandDrawableRes(Integer.parseInt(card.getBrand().getId()));
            if (brandResourceId != 0) {
                holder.brandImage.setVisibility(View.VISIBLE);
                holder.brandImage.setImageResource(brandResourceId);
            } else {
                holder.brandImage.setVisibility(View.GONE);
            }

            if (selected) {
                holder.selectedCheckbox.setVisibility(View.VISIBLE);
            } else {
                holder.selectedCheckbox.setVisibility(View.GONE);
            }

            // Every view is made visible again, because recycled views may come from the add-card
            // row or a null card.
            holder.itemView.setVisibility(View.VISIBLE);

            holder.titleText.setVisibility(View.VISIBLE);
            holder.expirationText.setVisibility(View.VISIBLE);
            holder.last4Text.setVisibility(View.VISIBLE);
            holder.addCardLabel.setVisibility(View.INVISIBLE);
        } else {
            // A null card keeps its row's space but hides its content.
            holder.itemView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds the views for the "Add Credit Card" row.
     */
    public void bindAddCardRow(CreditCardViewHolder holder) {
        holder.itemView.setVisibility(View.VISIBLE);
        holder.brandImage.setVisibility(View.GONE);
        holder.selectedCheckbox.setVisibility(View.GONE);
        holder.titleText.setVisibility(View.GONE);
        holder.expirationText.setVisibility(View.GONE);
        holder.last4Text.setVisibility(View.GONE);
        holder.addCardLabel.setVisibility(View.VISIBLE);
    }

    private void applyThemeColor(CreditCardViewHolder holder) {
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            holder.selectedCheckbox.setTextColor(theme.getBrandedColor(activity, IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    /**
     * Returns view holder pattern properties from a single view.
     */
    public CreditCardViewHolder getViewHolder(View view) {
        // A recycled view carries its holder in the tag; the theme tint is applied once, when the
        // holder is first made.
        CreditCardViewHolder holder = (CreditCardViewHolder) view.getTag();
        if (holder == null) {
            holder = new CreditCardViewHolder(view);
            applyThemeColor(holder);

            view.setTag(holder);
        }
        return holder;
    }

    /**
     * Inflate the item view, or return the provided view.
     * @param convertView Existing, re-usable view, or null.
     * @param parent The view's parent.
     * @return The item view.
     */
    public View getOrInflateView(View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            itemView = activity.getLayoutInflater().inflate(R.layout.wp_bil_credit_card_list_item, parent, false);
        }
        return itemView;
    }

    /**
     * Creates a new row or returns a reused row in a generic way.
     * @param position The position in the list to build the row for.
     * @param convertView Old view to reuse, if possible.
     * @param parent The parent that this view will be attached to.
     * @param selectCard Whether we should display the selected visual for this row.
     * @return The row view.
     */
    public View getRowView(int position, View convertView, ViewGroup parent, boolean selectCard) {
        View itemView = getOrInflateView(convertView, parent);
        CreditCardViewHolder holder = getViewHolder(itemView);
        if (isAddCardPosition(position)) {
            bindAddCardRow(holder);
        } else {
            // The closed spinner view always passes false, so the check mark shows only in the
            // drop-down.
            bindCard(holder, cards.get(position), selectCard);
        }

        return itemView;
    }

    public boolean isAddCardPosition(int position) {
        // The add-card row is always the last one, so it moves as cards are added or removed.
        return position == cards.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, false);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
