package epic.mychart.android.library.api.alerts;

/**
 * The alert of fast pass offer expired.
 */
public interface IWPFastPassOfferExpiredAlert extends IWPAlert {
}
