package epic.mychart.android.library.api.alerts;

/**
 * The alert of new community connection.
 */
public interface IWPNewCommunityConnectionAlert extends IWPAlert {
}
