package epic.mychart.android.library.api.alerts;

/**
 * The alert of join research studies.
 */
public interface IWPJoinResearchStudiesAlert extends IWPAlert {
}
