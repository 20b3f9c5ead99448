package epic.mychart.android.library.api.alerts;

/**
 * The alert of no email on file.
 */
public interface IWPNoEmailOnFileAlert extends IWPAlert {
}
