package epic.mychart.android.library.api.alerts;

/**
 * The alert of new letters.
 */
public interface IWPNewLettersAlert extends IWPAlert {
}
