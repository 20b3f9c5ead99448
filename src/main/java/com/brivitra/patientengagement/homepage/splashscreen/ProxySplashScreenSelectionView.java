package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles rendering the individual patients for proxy access
 */
public class ProxySplashScreenSelectionView extends FrameLayout {
    /**
     * Callback representing various times we care if a user has made a selection
     */
    public interface SelectionListener{
        /**
         * Occurs when the user has selected a given patient
         * @param person The selected person
         * @param personView The view representing the selected person
         */
        void onPersonSelected(IPEPerson person, View personView);
    }

    /**
     * Patient item holder
     */
    public static class PersonItemHolder extends RecyclerView.ViewHolder {
        protected PersonImageView personImage;
        protected TextView nameLabel;

        /**
         * Creates a patient item
         * @param parent The parent UI for the patient
         */
        public PersonItemHolder(View parent) {
            super(parent);
            personImage = parent.findViewById(R.id.wp_person_image);
            nameLabel = parent.findViewById(R.id.wp_person_label);
        }

        /**
         * Populates the view with data for the given patient
         * @param person The patient to bind images for
         */
        public void bindPerson(IPEPerson person) {
            personImage.setPerson(person, HomePageDimens.getPatientImageWidth(personImage.getContext()));
            nameLabel.setText(person.getNickname(nameLabel.getContext(), true));
            nameLabel.setTextColor(person.getTextColor(nameLabel.getContext()));
        }

        /**
         * Fades out the given patient, hiding the views
         */
        public void fadeOut() {
            final AlphaAnimation fadeImageOut = new AlphaAnimation(1, 0);
            fadeImageOut.setDuration(250);
            fadeImageOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    itemView.setVisibility(View.INVISIBLE);
                }
            });
            itemView.startAnimation(fadeImageOut);
        }

        /**
         * Gets the image of the given patient
         * @return The image of the given patient
         */
        public View getPersonImage(){
            return personImage;
        }

        /**
         * Hides the name label for the current patient
         */
        public void hideNameLabel(){
            nameLabel.setVisibility(View.GONE);
        }
    }

    protected LinearLayout personList;
    protected FrameLayout contentView;
    protected TextView sublabel;
    protected TextView label;
    protected int containerWidth;

    private IPEPerson selectedPerson;
    private ScrollView scrollView;
    protected List<PersonItemHolder> personHolders = new ArrayList<>();

    private SelectionListener selectionListener;
    protected UserContext userContext;

    public ProxySplashScreenSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProxySplashScreenSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Initializes default views for the current view
     */
    private void initViews() {
        // Inflated without a root, so the layout params are supplied explicitly on addView.
        contentView = (FrameLayout)LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen_selection_view, null);
        addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Re-lays out the grid whenever the measured width changes to a non-zero value. Skipping
        // an unchanged width prevents a rebuild on every layout pass, since rebuildLayout itself
        // triggers layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newWidth = getMeasuredWidth();
                if(newWidth > 0 && newWidth != containerWidth){
                    containerWidth = newWidth;
                    rebuildLayout();
                }
            }
        });
    }

    /**
     * Adds a new patient view to the current view
     * @param view The view representing the patient
     * @param person The patient to add to the view
     */
    protected void addPersonView(View view, IPEPerson person){
        // Registers the holder so handlePersonClick can fade it. The list is cleared on each
        // rebuild.
        PersonItemHolder holder = new PersonItemHolder(view);
        personHolders.add(holder);

        holder.bindPerson(person);
    }

    /**
     * Binds the current views to the layout
     */
    protected void bindViews() {
        label = findViewById(R.id.wp_select_patient_label);
        sublabel = findViewById(R.id.wp_select_patient_sublabel);
        personList = findViewById(R.id.wp_person_list);
        scrollView = findViewById(R.id.wp_scroll_view);
    }

    /**
     * Handles when the given user has been clicked on
     * @param person The person clicked on
     * @param view The UI for the currently selected person
     */
    protected void handlePersonClick(IPEPerson person, View view) {
        // The first selection wins. selectedPerson is never reset, so every later click on this
        // view is ignored.
        if (selectedPerson != null) {
            return;
        }

        selectedPerson = person;

        // Consumes all touches so the list can no longer scroll while the selection animates.
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        for(PersonItemHolder holder : personHolders){
            holder.fadeOut();
        }

        final AlphaAnimation fadeTitlesOut = new AlphaAnimation(1, 0);
        fadeTitlesOut.setDuration(250);
        fadeTitlesOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                label.setVisibility(View.INVISIBLE);
            }
        });

        label.startAnimation(fadeTitlesOut);

        final AlphaAnimation fadeSubtitlesOut = new AlphaAnimation(1, 0);
        fadeSubtitlesOut.setDuration(250);
        fadeSubtitlesOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                sublabel.setVisibility(View.INVISIBLE);
            }
        });
        sublabel.startAnimation(fadeSubtitlesOut);

        // The listener is notified at once, while the fades above are still running.
        if(selectionListener != null){
            selectionListener.onPersonSelected(person, view);
        }
    }

    /**
     * Updates labels on the current view
     */
    protected void updateLabels() {
        label.setText(R.string.wp_home_choose_someone_to_begin);
        // Requires setup() to have supplied userContext. The custom string below comes from the
        // global ContextProvider, not from userContext.
        label.setTextColor(userContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        String patientTerm = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.SWITCH_PATIENTS);
        String switchAccounts = getContext().getString(R.string.wp_home_header_switch_accounts);
        String userTerm;
        // A user with no patient record of their own sees the "switch accounts" wording. Otherwise
        // the organization's term is shown.
        if(userContext.getUser().getPatient() == null){
            userTerm = switchAccounts;
        }
        else{
            userTerm = patientTerm;
        }

        String labelText = getContext().getString(R.string.wp_home_select_patient_subheader, userTerm);

        sublabel.setText(labelText);
    }

    /**
     * Sets up the current view for the given user
     * @param user The user to represent
     * @param callback The callback to use
     */
    public void setup(UserContext user, SelectionListener callback) {
        userContext = user;
        selectionListener = callback;
        rebuildLayout();
    }

    /**
     * Sets the top margin for the current label
     * @param layoutHeight The margin to add
     */
    public void setLabelTopMargin(int layoutHeight){
        // The label's parent must be a LinearLayout, and bindViews must already have run or label
        // is null.
        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)label.getLayoutParams();
        textParams.topMargin = layoutHeight;
        label.setLayoutParams(textParams);
    }

    /**
     * Gets the subheader view
     * @return The subheader view
     */
    public View getLastTitleLabel(){
        return sublabel;
    }

    /**
     * Destroys the layout of the current for a new user
     */
    protected void rebuildLayout() {
        // Views are bound before the width check so setLabelTopMargin works even before the first
        // layout.
        if(userContext == null){
            return;
        }

        if(label == null){
            bindViews();
        }

        if(containerWidth == 0){
            return;
        }

        updateLabels();

        int singleItemWidth = HomePageDimens.getCollapsedHeaderHeight(getContext());
        int margin = HomePageDimens.getDefaultMargin(getContext()) * 3;

        // The integer division already floors. Example: width 1080, item 200 and 7 persons give
        // min(5, 7) = 5 columns.
        int numItems = (int)Math.min(Math.floor(containerWidth / singleItemWidth), userContext.getPersons().size());
        int rowWidth = containerWidth;

        //Compute the number of columns and adjust the remaining width accordingly
        int remainingWidth = rowWidth - (numItems  * singleItemWidth);
        int padding = remainingWidth - ((numItems - 1) * margin);
        // Drops columns, down to one, while the leftover cannot hold a margin on each side.
        // Continuing the example with margin 48: padding 80 - 4*48 = -112 < 96, so 4 columns and
        // remainingWidth 280.
        while(padding < margin * 2 && numItems > 1){
            numItems--;
            remainingWidth = rowWidth - (numItems * singleItemWidth);
            padding = remainingWidth - ((numItems - 1) * margin);
        }

        int totalMarginSpace = (numItems  -1 ) * margin;
        int extraSpace = remainingWidth - totalMarginSpace;
        // This centres the row. Example: 280 - 3*48 = 136, giving a left offset of 68.
        int left = extraSpace/2;
        int leftEdge = left;
        int col = 0;

        // Old holders and rows are discarded so repeated width changes don't duplicate people.
        personHolders.clear();
        personList.removeAllViews();
        RelativeLayout rowLayout = new RelativeLayout(getContext());
        // Children drawn outside the row's bounds are not clipped.
        rowLayout.setClipChildren(false);
        personList.addView(rowLayout, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < userContext.getPersons().size(); i++){
            final IPEPerson person = userContext.getPersons().get(i);

            View personView = LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen_selection_item_view, null, false);
            addPersonView(personView, person);

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            personView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handlePersonClick(person, view);
                }
            });

            // The margin is start-relative, so the order mirrors in right-to-left layouts.
            // Example: column 2 starts at 68 + 2*(200+48) = 564.
            imageParams.setMarginStart(leftEdge + col * (singleItemWidth + margin));
            rowLayout.addView(personView, imageParams);

            col++;
            if(col == numItems){
                // A new row is only started when more people remain, so no empty trailing row is
                // added. Rows after the first get the default top margin.
                if(i < userContext.getPersons().size() - 1){
                    col = 0;
                    rowLayout = new RelativeLayout(getContext());
                    rowLayout.setClipChildren(false);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowParams.topMargin = HomePageDimens.getDefaultMargin(getContext());

                    personList.addView(rowLayout, rowParams);
                }
                else{
                    col = 0;
                }
            }
        }
    }
}
