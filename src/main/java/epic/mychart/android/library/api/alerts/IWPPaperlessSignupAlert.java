package epic.mychart.android.library.api.alerts;

/**
 * The alert of paperless signup.
 */
public interface IWPPaperlessSignupAlert extends IWPAlert {
}
