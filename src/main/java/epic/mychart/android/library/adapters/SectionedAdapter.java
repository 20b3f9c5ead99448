package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community2.CommunityDataSourceDialogFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An adapter to provide multiple sections.
 * This class does not extend ArrayAdapter so it is important to make sure that functions such as
 * getCount(), getItem(), getView(), getItemViewType(), getViewTypeCount(), etc. work as desired.
 * Also, adding items to this adapter's sections should be done through addSection rather than
 * adding directly.
 */
public class SectionedAdapter extends BaseAdapter {
    private Context context;
    /**
     * All titles of the sections. Maintains order of insertion to match sectionAdapters.
     */
    private final List<String> sectionTitles;
    /**
     * Maps from the section title to the adapter with the data in that section.
     */
    private final Map<String, BaseAdapter> sectionAdapters;
    /**
     * The optional mapping to relate a section to a list of organizations they refer to.
     */
    private final Map<String, List<OrganizationInfo>> sectionOrganizations;
    /**
     * Flag for implementation. If true, the view types of the section headers and data items will
     * be 0 and 1, respectively. Otherwise, there will be multiple different types.
     */
    private final boolean singleViewType;

    public SectionedAdapter(Context context) {
        this(context, true);
    }

    /**
     *
     * @param singleViewType Flag for implementation. If true, the view types of the section headers
     * and data items will be 0 and 1, respectively. Otherwise, there will be multiple different
     * view types for the sections and items.
     */
    public SectionedAdapter(Context context, boolean singleViewType) {
        this.context = context;
        sectionTitles = new ArrayList<>();
        // LinkedHashMap keeps insertion order, so iteration matches the sectionTitles indices that
        // createSectionHeader reads.
        sectionAdapters = new LinkedHashMap<>(2);
        this.singleViewType = singleViewType;
        sectionOrganizations = new LinkedHashMap<>();
    }

    /**
     * Builds the header for the section at index position in sectionTitles. convertView is not
     * reused, so every header is inflated fresh.
     */
    private View createSectionHeader(View convertView, ViewGroup parent, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.wp_section_header, parent, false);

        String sectionTitle = sectionTitles.get(position);
        TextView textView = layout.findViewById(R.id.wp_section_header_title);
        textView.setText(sectionTitle);

        // The icon is shown only when a non-empty organization list is mapped to this title.
        // Clicking it opens a dialog listing those organizations.
        if (sectionOrganizations.get(sectionTitle) != null && sectionOrganizations.get(sectionTitle).size() > 0) {
            ImageView imageView = layout.findViewById(R.id.wp_section_header_icon);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(view -> {
                String popupTitle = context.getString(R.string.wp_community_apt_popup_title);
                // This click handler needs the adapter's context to be a FragmentActivity.
                CommunityDataSourceDialogFragment.newInstance(sectionOrganizations.get(sectionTitle), popupTitle).show(((FragmentActivity)context).getSupportFragmentManager(), "OrganizationInfoPopup");
            });
            IPETheme theme = ContextProvider.getTheme();
            // With no theme, the icon keeps its default tint.
            if (theme != null) {
                imageView.setColorFilter(theme.getBrandedColor(parent.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
        }

        // If we are in a RTL locale, make sure the text is right-to-left.
        if (context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            textView.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        ThemeUiUtil.applyBrandedColors(textView);
        return layout;
    }

    /**
     * Adds a new section to this adapter.
     * @param section The title of the section.
     * @param adapter The adapter whose data will be in that section.
     */
    public void addSection(String section, BaseAdapter adapter) {
        // Titles act as keys. Adding an existing title replaces its adapter in the map, while
        // sectionTitles gains a second entry.
        this.sectionAdapters.put(section, adapter);
        this.sectionTitles.add(section);
    }

    /**
     * Removes all the sections contained in this adapter.
     */
    public void clearSections() {
        sectionTitles.clear();
        sectionAdapters.clear();
    }

    @Override
    public boolean areAllItemsEnabled(){
        return false;
    }

    @Override
    public int getCount() {
        int total = 0;
        // Each section adds one header row plus its items. For example, sections with 3 and 0
        // items give 4 + 1 = 5 rows.
        for (Adapter adapter : sectionAdapters.values())
            total += adapter.getCount() + 1; // + 1 for title
        return total;
    }

    @Override
    public Object getItem(int position) {
        // Walks the sections in order, subtracting each one's size. With sections of 3 and 2
        // items, position 4 is the second header and position 5 is its first item.
        for (String section : sectionAdapters.keySet()) {
            // A header position returns the section title string.
            if (position == 0) return section;
            Adapter adapter = sectionAdapters.get(section);
            int size = adapter.getCount() + 1;

            if (position < size) return adapter.getItem(position - 1); // - 1 to leave out title
            position -= size; // position is in your actual position after you leave out size
        }
        // A position past the last row returns null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * This implementation has one view type for section headers and a second view type for data
     * items. If the parameter singleViewType was set to false, then each section's item view types
     * are offset by the view type counts of the preceding sections.
     */
    @Override
    public int getItemViewType(int position) {
        // With singleViewType false and sections having 1 and 2 view types, the first section's
        // items get type 1 and the second's get 2 and 3. getViewTypeCount then returns 4.
        int sectionType = 1; // 0 is reserved for section headers.
        for (BaseAdapter adapter : sectionAdapters.values()) {
            if (position == 0) return 0;
            int size = adapter.getCount() + 1;

            if (position < size) {
                return singleViewType ? 1 : sectionType + adapter.getItemViewType(position - 1);
            }
            position -= size;
            // Offsetting by the preceding sections' type counts keeps these view types unique.
            sectionType += adapter.getViewTypeCount();
        }
        // A position past the last row returns -1.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int indexer = 0; // keeps track of what section we're in
        for (BaseAdapter adapter : sectionAdapters.values()) {
            // indexer counts the sections passed so far, in the same order as sectionTitles.
            if (position == 0) return createSectionHeader(convertView, parent, indexer);
            int size = adapter.getCount() + 1;

            // With singleViewType true, every item has type 1, so convertView may come from a
            // different section's adapter.
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            position -= size;
            ++indexer;
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Section headers are type 0.
        if (singleViewType) {
            // You have section headers and then a view for your data, so 2 view types.
            return 2;
        } else {
            // Must match the offsets in getItemViewType, or recycled views could be handed to the
            // wrong adapter.
            int count = 1; // For the headers.
            for (BaseAdapter adapter : sectionAdapters.values()) {
                count += adapter.getViewTypeCount();
            }
            return count;
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they shift whenever sections or their contents change.
        return false;
    }

    @Override
    public boolean isEmpty() {
        // True only when there are no sections. Sections with empty adapters still count, because
        // their headers are rows.
        return sectionTitles.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        for (String section : sectionAdapters.keySet()) {
            // Headers are never enabled, which agrees with areAllItemsEnabled returning false.
            if (position == 0) return false;

            BaseAdapter adapter = sectionAdapters.get(section);

            int size = adapter.getCount() + 1;

            if (position < size) return adapter.isEnabled(position - 1); // - 1 to leave out title

            position -= size; // position is in your actual position after you leave out size
        }

        return false;
    }



    @Override
    public void notifyDataSetChanged() {
        // Notify all section data set changed.
        for (BaseAdapter adapter : sectionAdapters.values())
            adapter.notifyDataSetChanged();

        super.notifyDataSetChanged();
    }
}
