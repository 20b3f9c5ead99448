package epic.mychart.android.library.billing;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseListAdapter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

/**
 * Shows billing statements in a list through BaseListAdapter, with one row per Statement giving
 * its date in MEDIUM format and its balance as currency. A statement not yet viewed gets an unread
 * indicator, a bold title and amount, and the unread variant of the spoken title. A constructor
 * flag turns off the pressed highlight for lists whose rows are not selectable.
 */
public class StatementAdapter extends BaseListAdapter<Statement> {

    private static class StatementViewHolder {
        View itemView;
        UnreadIndicatorView readIndicator;
        TextView titleText;
        TextView amountText;
    }

    /**
     * When false, bindHolder marks each row clickable and clears its background.
     */
    private final boolean selectable;

    public StatementAdapter(Context context, int layout, List<Statement> items, boolean selectable) {
        super(context, layout, items);
        this.selectable = selectable;
    }

    @Override
    protected Object createHolder(View v) {
        StatementViewHolder holder = new StatementViewHolder();
        // findViewById returns null when the row layout lacks this id, which bindHolder checks
        // before using it.
        holder.readIndicator = (UnreadIndicatorView) v.findViewById(R.id.StatementListItem_ReadIndicator);
        holder.titleText = (TextView) v.findViewById(R.id.StatementListItem_Title);
        holder.amountText = (TextView) v.findViewById(R.id.StatementListItem_Amount);

        // Kept so bindHolder can change the whole row's clickability and background.
        holder.itemView = v;

        return holder;
    }

    @Override
    protected void bindHolder(int position, Statement item, Object holder, Context context) {
        StatementViewHolder viewHolder = (StatementViewHolder) holder;
        if (!selectable) {
            viewHolder.itemView.setClickable(true);

            // Clear the background so that pressing an item doesn't highlight it.
            viewHolder.itemView.setBackgroundResource(0);
        }

        // Rows without an indicator skip it; otherwise it shows unread exactly when the statement
        // has not been viewed.
        if (viewHolder.readIndicator != null) {
            viewHolder.readIndicator.setStyle(UnreadIndicatorView.UnreadIndicatorStyle.BILLING_STATEMENT);
            viewHolder.readIndicator.setUnread(!item.isViewed());
        }

        String formattedDate = DateUtil.formatDateOfType(getContext(),
                                                         item.getDate(),
                                                         DateUtil.DateFormatType.MEDIUM);
        viewHolder.titleText.setText(formattedDate);
        // Both typefaces are set explicitly so a recycled row does not keep the previous
        // statement's bold title.
        viewHolder.titleText.setTypeface(null, !item.isViewed() ? Typeface.BOLD : Typeface.NORMAL);
        // Screen readers hear the date through one of two strings; e.g. an unviewed statement uses
        // the unread variant with the same formatted date.
        int voiceOverStringResId = item.isViewed() ?
                R.string.wp_billing_voiceover_statement_title :
                R.string.wp_billing_voiceover_statement_title_unread;
        viewHolder.titleText.setContentDescription(getContext().getString(voiceOverStringResId, formattedDate));

        viewHolder.amountText.setText(SessionUtil.formatCurrency(item.getBalance()));
        // The amount follows the same bold rule as the title.
        viewHolder.amountText.setTypeface(null, !item.isViewed() ? Typeface.BOLD : Typeface.NORMAL);
    }
}
