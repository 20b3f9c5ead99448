package epic.mychart.android.library.healthsummary;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents screening data that is collected from the server.
 *
 */
public class Screening extends HealthSummaryItem {
    @SerializedName("TemplateID")
    private String templateId;

    @SerializedName("DisplayName")
    private String displayName;

    @SerializedName("Type")
    private ScreeningType type;

    @SerializedName("Status")
    private ScreeningStatus status;

    @SerializedName("Instructions")
    private String instructions;

    /**
     * A {@link String} representing the screening template ID.
     */
    public String getTemplateId() { return templateId; }

    /**
     * A {@link String} representing the patient facing name of the screening.
     */
    public String getDisplayName() { return displayName; }

    /**
     * A {@link ScreeningType} representing the screening category.
     */
    public ScreeningType getType() { return type == null ? ScreeningType.Unknown : type; }

    /**
     * A {@link ScreeningStatus} representing the screening status.
     */
    public ScreeningStatus getStatus() { return status == null ? ScreeningStatus.Unknown : status; }

    /**
     * A {@link String} representing the patient instruction for a screening.
     */
    public String getInstructions() { return instructions; }

    /**
     * A method to determine if action is required based on the screening status.
     *
     * @return {@code true} if the screening requires action.
     */
    public boolean isActionRequired() {
        // Only NotStarted and DocumentationRequired need patient action; follow-up, submitted and
        // completed do not.
        return getStatus() == ScreeningStatus.NotStarted || getStatus() == ScreeningStatus.DocumentationRequired;
    }

    /**
     * Serialized names are the server's numeric codes, so values must not be renumbered.
     */
    public enum ScreeningType {
        @SerializedName("0")
        Unknown(0),

        @SerializedName("1")
        TB(1),

        @SerializedName("2")
        Immunizations(2);

        private final int _value;

        ScreeningType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any unmatched code returns Unknown instead of null.
         */
        public static ScreeningType getEnum(int id) {
            for (ScreeningType screeningType : ScreeningType.values()) {
                if (screeningType.getValue() == id) {
                    return screeningType;
                }
            }

            return Unknown;
        }
    }

    public enum ScreeningStatus {
        @SerializedName("0")
        Unknown(0),

        @SerializedName("1")
        NotStarted(1),

        @SerializedName("2")
        DocumentationRequired(2),

        @SerializedName("3")
        DocumentationSubmitted(3),

        @SerializedName("4")
        FollowUpNeeded(4),

        @SerializedName("5")
        Completed(5);

        private final int _value;

        ScreeningStatus(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any unmatched code returns Unknown instead of null.
         */
        public static ScreeningStatus getEnum(int id) {
            for (ScreeningStatus screeningStatus : ScreeningStatus.values()) {
                if (screeningStatus.getValue() == id) {
                    return screeningStatus;
                }
            }

            return Unknown;
        }
    }
}
