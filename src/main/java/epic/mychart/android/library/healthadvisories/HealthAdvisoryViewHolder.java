/*
 * Binds one health advisory row in a RecyclerView: bind copies the title, status and last-done
 * text into the row's views, colors the status, and shows or hides the mark-complete section based
 * on the action. The bound values are also kept in fields. The click listener created during bind
 * reads those fields when tapped and passes them to HealthAdvisoryMarkCompleteActivity.
 */
package epic.mychart.android.library.healthadvisories;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Shows a health advisory item
 */
public class HealthAdvisoryViewHolder extends RecyclerView.ViewHolder
{
    // Held to pass along to the MarkCompleteActivity in the MarkCompleteClickListener
    private String title;
    /**
     * These fields are read by the listener at click time, so a tap forwards the values from the
     * most recent bind on this holder.
     */
    private String status;
    private String lastDone;
    private String advisoryId;

    private TextView titleView;
    private TextView statusView;
    private TextView lastDoneView;

    private LinearLayout markCompleteRoot;
    private TextView markCompleteButton;
    private ImageView markCompleteIcon;
    private View separator;

    public HealthAdvisoryViewHolder(View itemView)
    {
        super(itemView);
        titleView = itemView.findViewById(R.id.wp_title_view);
        lastDoneView = itemView.findViewById(R.id.wp_lastdone_view);
        statusView = itemView.findViewById(R.id.wp_status_view);
        markCompleteRoot = itemView.findViewById(R.id.wp_advisory_mark_complete_root);
        markCompleteButton = itemView.findViewById(R.id.wp_advisory_mark_complete_button);
        markCompleteIcon = itemView.findViewById(R.id.wp_advisory_mark_complete_icon);
        separator = itemView.findViewById(R.id.wp_advisory_separator);
    }

    /**
     * Binds the given data to this ViewHolder.
     *
     * @param title  String title to display
     * @param status String status to display
     * @param lastDone String lastDone date to display
     * @param color  The color of the status
     * @param id     The id of the advisory
     * @param action The action available to the patient for this advisory.
     */
    public void bind(String title, String lastDone, String status, int color, String id, HealthAdvisoryUtils.HealthAdvisoryActions action)
    {
        // Parameters arrive in the order title, lastDone, status, and they are assigned by that
        // order, so callers must pass lastDone before status.
        this.title = title;
        this.status = status;
        this.lastDone = lastDone;
        advisoryId = id;

        titleView.setText(title);

        statusView.setTextColor(color);
        statusView.setText(this.status);

        // An empty or missing last-done value collapses the view with GONE rather than leaving a
        // blank line. The text is also cleared so a recycled row shows nothing stale.
        if (!StringUtilities.isEmpty(this.lastDone))
        {
            lastDoneView.setText(this.lastDone);
            lastDoneView.setVisibility(View.VISIBLE);
        }
        else
        {
            lastDoneView.setText("");
            lastDoneView.setVisibility(View.GONE);
        }

        // create the mark complete section
        if (action != null)
        {
            // A null action skips this switch entirely, so the mark-complete views keep whatever
            // visibility an earlier bind on this recycled holder left them with.
            switch(action)
            {
                case MARK_COMPLETE_AVAILABLE:
                    separator.setVisibility(View.VISIBLE);
                    markCompleteRoot.setVisibility(View.VISIBLE);
                    markCompleteIcon.setVisibility(View.VISIBLE);
                    markCompleteButton.setVisibility(View.VISIBLE);
                    markCompleteRoot.setOnClickListener(new MarkCompleteClickListener());
                    markCompleteRoot.setClickable(true);

                    // Tinting and the branded button color are applied only when a theme is
                    // available; otherwise the icon and button keep their layout colors.
                    IPETheme theme = ContextProvider.getTheme();
                    if (theme != null)
                    {
                        UiUtil.tintDrawableWithTheme(itemView.getContext(), markCompleteIcon.getDrawable());
                        markCompleteButton.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.TINT_COLOR));
                    }
                    break;
                // Any other action hides the separator and the root, while the icon and button
                // visibilities are left as they were.
                default:
                    separator.setVisibility(View.GONE);
                    markCompleteRoot.setVisibility(View.GONE);
                    break;
            }
        }

    }

    /**
     * Listener that opens the mark complete activity
     */
    private class MarkCompleteClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Context context = view.getContext();
            // The view's context is cast to Activity so the result returns to it with request code
            // 1, which requires the row to be hosted in an Activity context.
            Intent intent = HealthAdvisoryMarkCompleteActivity.createIntent(context, advisoryId, status, lastDone, title);
            ((Activity)context).startActivityForResult(intent, 1);
        }
    }
}
