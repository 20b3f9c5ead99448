/*
 * Binds one task-category row of the progress list: a title, a complete/total fraction, a progress
 * bar, a due-today badge, a watermark and a checkmark that fades in at full completion. View
 * lookups and bar colors are done once in the constructor. The adapter then calls bindProgress,
 * bindTitle, setWatermark and setTasksDueToday on every bind. Each bind sets colors, visibility
 * and alpha explicitly, because a recycled holder keeps whatever the previous row left.
 */
package com.brivitra.patientengagement.todo.progress;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.ProgressBar;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;

import java.text.NumberFormat;

@SuppressWarnings("PMD.LocalVariableCouldBeFinal")
public class ProgressCellViewHolder extends ProgressViewHolder<TaskTypeProgress>{

    /**
     * Light green track behind the bar; the darker green below fills the completed share.
     */
    private static final int backgroundBarColor = Color.rgb(222, 245, 226);
    private static final int completionBarColor = Color.rgb(83, 204, 110);

    private TextView dueTodayText;
    private LinearLayout dueTodayContainer;
    private TextView fractionText;
    private TextView titleText;
    private ImageView watermarkImage;
    private ProgressBar progressBar;
    private ImageView checkmarkImage;


    public ProgressCellViewHolder(View itemView) {
        super(itemView);

        itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));

        dueTodayContainer = itemView.findViewById(R.id.wp_todo_progress_cell_due_today);
        dueTodayText = itemView.findViewById(R.id.wp_progress_cell_due_today_text);
        fractionText = itemView.findViewById(R.id.wp_todo_progress_fraction_text);
        titleText = itemView.findViewById(R.id.wp_todo_progress_title_category);
        watermarkImage = itemView.findViewById(R.id.wp_todo_progress_category_watermark_image);
        progressBar = itemView.findViewById(R.id.wp_todo_progress_cell_progress_bar);

        // These three bar colors are fixed per holder and never change on rebind.
        progressBar.setEmptyBarColor(Color.LTGRAY);
        progressBar.setBackgroundBarColor(backgroundBarColor);
        progressBar.setCompletionBarColor(completionBarColor);

        checkmarkImage = itemView.findViewById(R.id.wp_todo_progress_bar_checkmark);
    }

    /**
     * Maps the row's content type to a localized category name; any type not listed, such as
     * GENERIC, falls through to the general title.
     */
    private String getCategoryTitle (TaskTypeProgress progress) {
        Context context = titleText.getContext();
        switch (progress.getContentType()) {
            case OVERALL:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_overall);
            case QUESTIONNAIRE:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_questionnaires);
            case MAR:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_medications);
            case FLOWSHEET:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_flowsheets);
            case EDUCATION:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_education);
            case APPOINTMENT:
                return context.getResources().getString(R.string.wp_todo_progress_title_category_appointments);
        }

        return context.getResources().getString(R.string.wp_todo_progress_title_category_general);
    }

    /**
     * Passes complete and total as the two arguments of the accessibility string; for example, 3
     * of 5 supplies "3" and "5".
     */
    private String getCompletionDescription (TaskTypeProgress progress) {
        return dueTodayText.getContext().getString(R.string.wp_todo_progress_completion_accessibility_label,
                String.valueOf(progress.getComplete()),
                String.valueOf((progress.getTotal())));
    }

    /**
     * Delegates to StringUtils.toRatio with the complete count first and the total second.
     */
    private String formatFraction (TaskTypeProgress progress) {
        return StringUtils.toRatio(progress.getComplete(), progress.getTotal());
    }

    /**
     * Clamps the fraction to 0..1 first, so NaN or a negative becomes 0 and anything above 1
     * becomes 1. Only exactly 1 shows the checkmark; every other value hides it at once, so a
     * recycled row doesn't keep a stale checkmark.
     */
    private void animateCheckmark (float completionPercentage) {
        AnimatorSet animatorSet = new AnimatorSet();

        if(Double.isNaN(completionPercentage) || completionPercentage < 0) {
            completionPercentage = 0;
        } else if(completionPercentage > 1){
            completionPercentage = 1;
        }

        if (completionPercentage == 1) {
            // Fades in over 200 ms from the current alpha, so a checkmark that is already visible
            // does not flicker on rebind.
            ObjectAnimator checkmarkAnimation = ObjectAnimator.ofFloat(checkmarkImage, "alpha", checkmarkImage.getAlpha(), 1);
            checkmarkAnimation.setDuration(200);

            animatorSet.play(checkmarkAnimation);
            animatorSet.start();
            Log.e("AnimationStarted", String.valueOf(completionPercentage));
        } else {
            checkmarkImage.setAlpha(0);
        }
    }

    @Override
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public void bindProgress (TaskTypeProgress progress){
        // The bar always gets the raw progress value, even when the total is zero.
        progressBar.setCompletionPercentage(progress.getProgress());
        if (progress.getTotal() == 0) {
            // We don't want to say "0/0" if there were no tasks, but we still want this to appear in a disabled state.
            fractionText.setText(com.brivitra.patientengagement.todo.R.string.wp_todo_progress_subtitle_no_tasks);
            fractionText.setTextColor(Color.LTGRAY);
            titleText.setTextColor(Color.LTGRAY);
        } else {
            fractionText.setText(formatFraction(progress));
            fractionText.setContentDescription(getCompletionDescription(progress));
            // Colors go back to black because a recycled holder may still be gray from an earlier
            // zero-total bind.
            titleText.setTextColor(Color.BLACK);
            fractionText.setTextColor(Color.BLACK);
        }
        animateCheckmark(progress.getProgress());
    }

    /**
     * A positive count, for example 3, is formatted with the default locale's NumberFormat into
     * the due-today string, and the badge is shown at wrap-content size.
     */
    public void setTasksDueToday (int tasksDueToday) {
        if (tasksDueToday > 0) {
            NumberFormat formatter = NumberFormat.getInstance();
            String formattedTasksDueText = dueTodayText.getContext().getString(R.string.wp_todo_progress_tasks_due_today, formatter.format(tasksDueToday));
            dueTodayText.setText(formattedTasksDueText);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Restoring wrap-content params undoes a 0×0 collapse left by an earlier bind of this
            // holder.
            dueTodayContainer.setVisibility(View.VISIBLE);
            dueTodayContainer.setLayoutParams(params);
        } else {
            // INVISIBLE alone would still reserve the badge's space; 0×0 params remove it from the
            // row layout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            dueTodayContainer.setLayoutParams(params);
            dueTodayContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void bindTitle (TaskTypeProgress progress){
        titleText.setText(getCategoryTitle(progress));
    }

    /**
     * Takes a drawable resource id; the adapter passes TaskInstance.getWatermark for the row's
     * content type.
     */
    public void setWatermark (int resId){
        watermarkImage.setImageResource(resId);
    }

}
