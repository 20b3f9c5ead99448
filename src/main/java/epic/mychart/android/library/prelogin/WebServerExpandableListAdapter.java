/*
 * Groups web servers under section titles for an expandable list. The constructor copies the given
 * map once into two parallel lists, groupTitles and childrenByGroup, so index g in one matches
 * index g in the other, and later changes to the map are not seen. Sections are ordered by a
 * locale-aware collator and sections with no servers are dropped. Child rows are filled by a
 * WebServerItemBinder, while group rows show only the section title.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebServerExpandableListAdapter extends BaseExpandableListAdapter
{
    private final Context context;
    private final int itemLayoutId;
    private final WebServerItemBinder itemBinder;
    /**
     * Holds copies of the section lists, so adding to or removing from the map's lists afterwards
     * does not change the rows shown.
     */
    private final List<ArrayList<WebServer>> childrenByGroup = new ArrayList<>();
    private final List<String> groupTitles = new ArrayList<>();

    public WebServerExpandableListAdapter(@NonNull Context context, @NonNull Map<String, ? extends List<WebServer>> webServers)
    {
        this.context = context;

        itemLayoutId = R.layout.wp_web_server_list_item;
        itemBinder = new WebServerItemBinder();

        ArrayList<String> sortedKeySet = new ArrayList<>(webServers.keySet());
        Collator collator = Collator.getInstance(Locale.getDefault());
        // SECONDARY strength makes accent differences count but case differences not, and
        // canonical decomposition lets composed and decomposed forms of one accented letter
        // compare equal; for example "Emile" sorts before "Émile", while "emile" and "Emile" tie.
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(sortedKeySet, collator);
        for (String section : sortedKeySet)
        {
            List<WebServer> servers = webServers.get(section);
            // A section with an empty list gets no group, so every group that is shown expands to
            // at least one child.
            if (!servers.isEmpty())
            {
                int groupIndex = childrenByGroup.size();
                childrenByGroup.add(new ArrayList<WebServer>());
                groupTitles.add(section);
                for (WebServer webServer : servers)
                {
                    childrenByGroup.get(groupIndex).add(webServer);
                }
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return childrenByGroup.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids come from the server's hashCode, and hasStableIds returns false, so the list does
        // not count on these ids staying the same across data changes.
        return childrenByGroup.get(groupPosition).get(childPosition).hashCode();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(itemLayoutId, null);
        }

        // childPosition is passed as the binder's index, so the first child of every group gets
        // the binder's fixed-first-row treatment whenever the branded or custom-server rule
        // applies.
        itemBinder.bindView(childPosition, convertView, childrenByGroup.get(groupPosition).get(childPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return childrenByGroup.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupTitles.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, final View convertView, ViewGroup parent)
    {
        View view = convertView;
        TextView textView;

        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.wp_expandable_list_group, parent, false);
            textView = view.findViewById(R.id.ExpandableListGroup_Title);
            // The title TextView is kept as the view's tag so recycled group views skip the
            // lookup; a passed-in convertView is expected to carry that tag.
            view.setTag(textView);
        }

        ((TextView) (view.getTag())).setText(groupTitles.get(groupPosition));
        // When the resource flag marks a right-to-left layout, the title is aligned right and
        // vertically centered.
        if (context.getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            ((TextView) (view.getTag())).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }

        return view;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
