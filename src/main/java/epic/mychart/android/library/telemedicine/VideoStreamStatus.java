package epic.mychart.android.library.telemedicine;

/**
 * Represents all possible video/audio streaming states when checking in to video visit.
 */
public enum VideoStreamStatus{
    Undefined(-1),
    Play(0),
    PauseBothOriginator(1),
    PauseBoth(2),
    PauseVideoOriginator(3),
    PauseVideo(4),
    PauseAudioOriginator(5),
    PauseAudio(6),
    Privacy(7),
    PrivacyAndMute(8);

    private int value;

    /**
     * Creates an instance of this Enum with the specific value
     * @param value The Enum value in int format
     */
    VideoStreamStatus(int value){
        this.value = value;
    }

    /**
     * Converts a string to its corresponding Enum value
     * @param enumValue Int in a string to convert into its Enum value
     * @return VideoStreamStatus equivalent of the enumValue
     */
    public static VideoStreamStatus getEnum(String enumValue){
        try {
            // Integer.valueOf throws NumberFormatException on null, empty or non-numeric text,
            // which falls through to Undefined.
            return getEnum(Integer.valueOf(enumValue));
        } catch (NumberFormatException ignored){}

        // Any text that is not a whole number ends here.
        return VideoStreamStatus.Undefined;
    }

    /**
     * Retrieves the int equivalent of this enum
     * @return An int equivalent of this Enum
     */
    public int getValue(){
        return value;
    }

    /**
     * Converts an int to its corresponding Enum value
     * @param enumValue Int to convert into its Enum value
     * @return VideoStreamStatus equivalent of the enumValue
     */
    public static VideoStreamStatus getEnum(int enumValue){
        // Only 0 to 8 map to a state; -1 and any other value return Undefined.
        switch(enumValue){
            case 0:
                return VideoStreamStatus.Play;
            case 1:
                return VideoStreamStatus.PauseBothOriginator;
            case 2:
                return VideoStreamStatus.PauseBoth;
            case 3:
                return VideoStreamStatus.PauseVideoOriginator;
            case 4:
                return VideoStreamStatus.PauseVideo;
            case 5:
                return VideoStreamStatus.PauseAudioOriginator;
            case 6:
                return VideoStreamStatus.PauseAudio;
            case 7:
                return VideoStreamStatus.Privacy;
            case 8:
                return VideoStreamStatus.PrivacyAndMute;
            default:
                break;
        }

        return VideoStreamStatus.Undefined;
    }
}
