/*
 * Renders one surgical procedure: its name, a detail line and an optional surgeon photo, all read
 * from a SurgicalProcedureViewModel. Constructors inflate the layout into this LinearLayout and
 * look up the three child views, and setViewModel pushes the model's text and image into them.
 * Values are read once per call, so showing new data needs another setViewModel call.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.SurgicalProcedureViewModel;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * View for surgical procedure information
 */

public class CaseProcedureView extends LinearLayout {

    private TextView procedureNameView;
    private TextView procedureDetailView;
    private ProviderImageView surgeonPhotoView;


    @Keep
    public CaseProcedureView(Context context) {
        super(context);
        initViews();
    }


    public CaseProcedureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    public CaseProcedureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    private void initViews() {
        // Passing this as the root attaches the layout's views directly here, which the
        // findViewById calls below rely on.
        LinearLayout.inflate(getContext(), R.layout.wp_apt_future_appointment_surgical_case_details, this);

        procedureNameView = findViewById(R.id.wp_future_appointment_procedure_name);
        procedureDetailView = findViewById(R.id.wp_future_appointment_procedure_detail);

        surgeonPhotoView = findViewById(R.id.wp_future_appointment_primary_surgeon_photo);
    }


    public void setViewModel(SurgicalProcedureViewModel procedureViewModel) {
        Context context = getContext();

        SessionUtil.setTextOrHide(procedureNameView, procedureViewModel.getNameText(context));
        SessionUtil.setTextOrHide(procedureDetailView, procedureViewModel.getSubtitleText(context));

        ProviderImageRequest surgeonImageRequest = procedureViewModel.getProviderImage();
        String surgeonName = procedureViewModel.getSurgeonText(context);

        // A missing image request hides the photo entirely. Otherwise the surgeon name is passed
        // along with the request, or an empty string when the model gives none, so loadImage never
        // receives a null name.
        if (surgeonImageRequest == null) {
            surgeonPhotoView.setVisibility(GONE);
        } else {
            surgeonPhotoView.setVisibility(VISIBLE);
            surgeonPhotoView.loadImage(surgeonImageRequest, surgeonName != null ? surgeonName : "");
        }
    }
}
