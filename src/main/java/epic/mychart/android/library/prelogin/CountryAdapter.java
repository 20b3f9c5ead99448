/*
 * Turns a list of country strings into list rows, each showing a display name and a flag image
 * that LocaleUtil derives from the string. The list given to the constructor is both handed to
 * ArrayAdapter and kept in a field that getView reads by position, so both see the same entries.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.ArrayList;

public class CountryAdapter extends ArrayAdapter<String>
{
    private final Context context;
    private final ArrayList<String> countries;

    public CountryAdapter(Context context, ArrayList<String> countries)
    {
        super(context, R.layout.wp_web_server_countries, countries);
        this.context = context;
        this.countries = countries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused, so each row's label
        // and flag are always set on a new view.
        View countryView = inflater.inflate(R.layout.wp_web_server_countries, parent, false);
        TextView countryTitle = countryView.findViewById(R.id.wp_countryLabel);
        ImageView imageView = countryView.findViewById(R.id.wp_countryFlag);
        String country = countries.get(position);

        countryTitle.setText(LocaleUtil.getCountryDisplayName(country));
        imageView.setImageResource(LocaleUtil.getCountryFlagResource(country));

        return countryView;
    }
}
