package epic.mychart.android.library.scheduling;

import java.util.Comparator;

import epic.mychart.android.library.customobjects.Category;

/**
 * Orders categories (for example scheduling centers) by their names, compared ordinally: char by
 * char, case-sensitive. Categories with the same name are told apart by their IDs, so a sorted map
 * keyed by this comparator keeps one entry per category.
 */
public class OrdinalComparator implements Comparator<Category>
{
    @Override
    public int compare(Category lhs, Category rhs)
    {
        // Null names and IDs are treated as empty rather than thrown on.
        String lhsName = lhs.getName() == null ? "" : lhs.getName();
        String rhsName = rhs.getName() == null ? "" : rhs.getName();
        // String.compareTo compares UTF-16 code units, so "Zeta" sorts before "alpha".
        int result = lhsName.compareTo(rhsName);
        if (result != 0)
        {
            return result;
        }
        // Equal names fall back to IDs; only equal name and ID compare as 0.
        String lhsId = lhs.getId() == null ? "" : lhs.getId();
        String rhsId = rhs.getId() == null ? "" : rhs.getId();
        return lhsId.compareTo(rhsId);
    }
}
