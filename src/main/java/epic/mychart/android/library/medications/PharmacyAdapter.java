/*
 * Feeds a pharmacy chooser list: one row per pharmacy with a radio button checked for the selected
 * index, plus, when free text is allowed, one final row where the user types a pharmacy. Choosing
 * a listed pharmacy clears the typed text, and submitting typed text clears the selection to -1,
 * so the two stay mutually exclusive. The free-text EditText is captured in a field the first time
 * its row is built; resetFreeText drops it so the next build sets it up again. getFreeTextPharmacy
 * and hasFreeText read that field to report the typed entry.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

import java.util.ArrayList;

public class PharmacyAdapter extends ArrayAdapter<Pharmacy> {
    private final Context context;
    private final ArrayList<Pharmacy> pharmacies;
    /**
     * Index into pharmacies of the checked row; -1 means no listed pharmacy is chosen.
     */
    private int selectedIndex;
    private boolean allowFreeText;
    /**
     * The free-text row's view itself, so the root of that row layout is cast to an EditText.
     */
    private EditText freeTextEdit;
    /**
     * Set when the user presses Enter or Done, whatever the text; reapplyFreeText uses it to
     * decide whether typed text overrides the selection.
     */
    private boolean freeTextSubmitted;

    @SuppressWarnings("WeakerAccess")
    public PharmacyAdapter(Context contex, int resource, ArrayList<Pharmacy> pharmacies, int selectedPharmacyIndex, boolean allowFreeText) {

        super(contex, resource, pharmacies);
        context = contex;
        this.pharmacies = pharmacies;
        selectedIndex = selectedPharmacyIndex;
        this.allowFreeText = allowFreeText;
    }

    private View getPharmacyView(int index, View convertView, ViewGroup parent) {
        PharmacyViewHolder viewHolder;
        View rowView = convertView;
        // Without a recycled view the row is inflated and its holder is stored in the tag for
        // later reuse.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.wp_med_pharmacy_row, parent, false);
            viewHolder = new PharmacyViewHolder();
            viewHolder.nameText = rowView.findViewById(R.id.medicationpharmacyrow_text);
            viewHolder.detailText = rowView.findViewById(R.id.medicationpharmacyrow_detailedText);
            viewHolder.hoursText = rowView.findViewById(R.id.medicationpharmacyrow_hours);
            viewHolder.selectRadio = rowView.findViewById(R.id.medicationpharmacyrow_selectRadioButton);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (PharmacyViewHolder) rowView.getTag();
        }

        // Only called for positions below pharmacies.size(); the extra free-text position is
        // routed to getFreeTextView.
        Pharmacy pharmacy = pharmacies.get(index);
        viewHolder.nameText.setText(pharmacy.getName());

	    String hours = pharmacy.getHours();

        final String address = pharmacy.getAddress();

	    // Blank hours are replaced with the no-hours string before display.
	    if (StringUtils.isBlank(hours)) {
		    hours = context.getString(R.string.wp_medicationrefill_noPharmacyHour);
	    }

        // Pharmacies with an id show their address (when present) and hours; id-less ones were
        // entered by the user and get a fixed label and no hours.
        if (!pharmacy.isIdEmpty()) {
	        if (!StringUtils.isBlank(address)) {
		        viewHolder.detailText.setVisibility(View.VISIBLE);
		        viewHolder.detailText.setText(address);
	        } else {
		        viewHolder.detailText.setVisibility(View.GONE);
	        }
	        viewHolder.hoursText.setVisibility(View.VISIBLE);
	        viewHolder.hoursText.setText(hours);
        } else {
	        // a pharmacy entered by the user
	        viewHolder.detailText.setText(R.string.wp_medicationrefill_userPharmacy);
	        viewHolder.detailText.setVisibility(View.VISIBLE);
	        viewHolder.hoursText.setVisibility(View.GONE);
        }

        // With selectedIndex at -1 no radio button is checked.
        viewHolder.selectRadio.setChecked(index == selectedIndex);

        return rowView;
    }

    private View getFreeTextView(View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.wp_med_pharmacy_free_text_row, parent, false);
        }

        // only set up the edit text when it hasn't been set up yet
        if (freeTextEdit == null) {
            // Later builds skip this block and return the row as is, so the listener and filter
            // are attached only once per captured EditText.
            freeTextEdit = (EditText)rowView;

            freeTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // if the user hit enter or the done editor action
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        freeTextSubmitted = true;
                        String freeText = v.getText().toString();
                        // Empty text still sets the submitted flag but leaves the current
                        // selection in place.
                        if (freeText.length() > 0) {
                            clearSelection();
                            // On API 21 and above the list is redrawn so the radio buttons show as
                            // unchecked.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                notifyDataSetChanged();
                            }

                            freeTextEdit.setText(freeText);
                        }
                    }

                    return false;
                }
            });

            // restrict the characters that can be entered
            freeTextEdit.setFilters(new InputFilter[]{new CharacterSetInputFilter(context)});
        }

        return rowView;
    }

    public void clearFreeText() {
        if (freeTextEdit != null) {
            freeTextEdit.getText().clear();
        }
    }

    /**
     * Updates the selected pharmacy with the entered free text if it was submitted.
     */
    public void reapplyFreeText() {
        // Typed text is only reapplied when it was submitted; for example, text typed without
        // pressing Done leaves the flag false and the selection untouched.
        if (freeTextEdit != null && freeTextSubmitted) {
            String freeText = freeTextEdit.getText().toString();

            if (freeText.length() > 0) {
                clearSelection();
                freeTextEdit.setText(freeText);
            }
        } else {
            freeTextSubmitted = false;
        }
    }

    /**
     * Forgets the captured EditText so the next free-text row build adopts its view and attaches
     * the listener and filter again.
     */
    public void resetFreeText() {
        freeTextEdit = null;
        freeTextSubmitted = false;
    }

    public Pharmacy getFreeTextPharmacy() {
        // Blank text yields null, so a user pharmacy is built only from non-blank input.
        if (freeTextEdit != null && !StringUtils.isBlank(freeTextEdit.getText())) {
            return new Pharmacy(freeTextEdit.getText().toString());
        }

        return null;
    }

    @Override
    public int getCount() {
        // The free-text row is the extra slot at the end.
        if (allowFreeText) {
            // we have one extra option, the free text option
            return pharmacies.size() + 1;
        }

        return pharmacies.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position pharmacies.size() is the free-text row; without free text the count stops below
        // it, so every position is type 0.
        if (position == pharmacies.size()) {
            return 1;
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View view = convertView;

        // The view type picks the builder; reporting two view types lets recycled views match
        // their row type.
        switch (viewType) {
            case 0:
                view = getPharmacyView(position, convertView, parent);
                break;
            case 1:
                view = getFreeTextView(convertView, parent);
                break;
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        if (allowFreeText) {
            // pharmacy and free text
            return 2;
        }

        // only the pharmacy rows
        return 1;
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean hasFreeText() {
        return freeTextEdit != null && !StringUtils.isBlank(freeTextEdit.getText());
    }

    public void clearSelection() {
        selectedIndex = -1;
    }

    /**
     * Choosing a listed pharmacy empties the typed text but leaves the submitted flag as it is.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        clearFreeText();
    }

    static class PharmacyViewHolder {
        TextView nameText;
        TextView detailText;
        TextView hoursText;
        RadioButton selectRadio;
    }
}
