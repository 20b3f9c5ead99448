package epic.mychart.android.library.billing;

/**
 * An enum containing all the paperless billing statuses
 */
public enum PaperlessStatus
{
    NotEligible("-1"),
    SignedUp("1"),
    Declined("2"),
    NoResponse("3");

    private String id;

    private PaperlessStatus(String id)
    {
        this.id = id;
    }

    /**
     * Returns the PaperlessStatus that corresponds to the given string value.
     * @param id The string id
     * @return The enum that corresponds to the given id or null if none exist
     */
    public static PaperlessStatus getEnum(String id) {
        // id must be non-null. Matching is an exact string comparison, and any unknown id returns
        // null.
        if (id.equals(NotEligible.getID())) {
            return NotEligible;
        } else if (id.equals(SignedUp.getID())) {
            return SignedUp;
        } else if (id.equals(Declined.getID())) {
            return Declined;
        } else if (id.equals(NoResponse.getID())) {
            return NoResponse;
        }
        
        return null;
    }

    /**
     * The underlying String id of this enum
     * @return A String ID
     */
    public String getID() {
        return this.id;
    }
}
