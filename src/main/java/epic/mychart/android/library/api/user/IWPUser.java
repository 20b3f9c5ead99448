package epic.mychart.android.library.api.user;

import epic.mychart.android.library.api.shared.IWPPerson;

/**
 * The signed-in user, as the public API hands it out.
 */
public interface IWPUser extends IWPPerson {

    /** The user's account id ("" when unknown). */
    String getAccountId();

    /** The user's display name. */
    String getName();
}
