/*
 * Binds a provider row with a name, a default provider image and a tinted chevron, and forwards
 * taps on the whole row to an EventActionListener with that provider. A null provider hides the
 * row.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.EventActionListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Provider2;

public class ProviderViewHolder extends RecyclerView.ViewHolder
{
    private View rootView;
    private TextView nameView;
    private ProviderImageView imageView;
    private ImageView chevronView;

    public ProviderViewHolder(View v)
    {
        super(v);

        this.rootView = v;

        this.findViews();
    }

    private void findViews()
    {
        this.nameView = this.rootView.findViewById(R.id.event_details_appointment_provider_name);
        this.imageView = this.rootView.findViewById(R.id.event_details_appointment_provider_image);
        this.chevronView = this.rootView.findViewById(R.id.event_details_appointment_provider_chevron);
    }

    /**
     * The provider and the listener are captured by the click handler, and the listener is called
     * only when the row is tapped.
     */
    public void bindProvider(Provider2 provider, PatientContext patientContext, EventActionListener listener)
    {
        if (provider == null)
        {
            // Hiding changes only visibility; the previous text, image and click listener stay on
            // the view.
            this.rootView.setVisibility(View.GONE);
        }
        else
        {
            this.rootView.setVisibility(View.VISIBLE);
            this.nameView.setText(provider.getName());
            // The patient context is passed to the image view, along with the name used for the
            // default image.
            this.imageView.showDefaultImage(provider, provider.getName(), patientContext);

            this.rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onEventAction(provider);
                }
            });

            // Uses the shared tint helper from InpatientTaskStatusViewHolder with the subtle text
            // color.
            InpatientTaskStatusViewHolder.tintImageView(this.chevronView, this.rootView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        }
    }
}
