/*
 * Fixes the int codes 0 to 18 for Vidyo handler message kinds, with undefined at -1. valueOf(int)
 * scans values() in declaration order and returns the first kind with a matching code.
 */
package epic.mychart.android.library.telemedicine.vidyo;

public enum VidyoHandlerMessageType {
    undefined(-1),

    CALL_ENDED(0),
    MSG_BOX(1),
    CALL_RECEIVED(2),
    CALL_STARTED(3),
    SWITCH_CAMERA(4),
    LOGIN_SUCCESSFUL(5),
    LINKENDPOINT_SUCCESSFUL(6),
    LOGOUT(7),
    SHOW_VIDEO(8),
    SHOW_WAITINGROOM(9),
    MUTE_AUDIO(10),
    UNMUTE_AUDIO(11),
    MUTE_VIDEO(12),
    UNMUTE_VIDEO(13),
    SERVER_MUTED_VIDEO(14),
    SERVER_MUTED_AUDIO(15),
    VIDYO_ERROR(16),
    VIDYO_KICKED_OUT(17),
    VIDYO_LOST_CONNECTION(18);

    private final int _value;
    VidyoHandlerMessageType(int value) {
        _value = value;
    }
    public int getValue()
    {
        return _value;
    }

    /**
     * A code with no match, such as 19, falls through the loop and yields undefined.
     */
    static VidyoHandlerMessageType valueOf(int status) {
        for (VidyoHandlerMessageType t : values()) {
            if (t.getValue() == status) {
                return t;
            }
        }
        return undefined;
    }
}
