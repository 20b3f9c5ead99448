package epic.mychart.android.library.general;

/**
 * Which terms and conditions the user has to accept at login, from the show-terms value of the
 * authenticate response (upper-cased): the XML login's names and the new login's TermsStatus
 * names.
 */
public enum TermsConditionsEnum {
    /**
     * Constant names must equal the upper-cased show-terms value, so renaming one breaks its
     * match.
     */
    NONE,
    DONOTSHOW,
    NEWTERMS,
    SHOWNEW,
    UPDATEDTERMS,
    SHOWUPDATED,
    PROXYDISCLAIMERONLY
}
