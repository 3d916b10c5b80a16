/*
 * Maps the integer status kept in settings to a named state, and pairs each state with a word used
 * in error messages.
 */
package net.quaritor.mobicontrol.efota;

/** E-FOTA enrolled or processing */
public enum EfotaState {
    UNKNOWN("unknown", -1),
    PROCESSING("processing", 0),
    ENROLLED("enrolled", 1),
    ;
    private int code;
    private String action;

    EfotaState(String action, int code) {
        this.action = action;
        this.code = code;
    }

    /**
     * Linear search over the values; an unmatched code, for example 5, yields UNKNOWN, whose own
     * code is -1.
     */
    public static EfotaState fromCode(int code) {
        EfotaState value = UNKNOWN;
        for(EfotaState state : values()) {
            if (state.code == code) {
                value = state;
                break;
            }
        }
        return value;
    }

    public int getCode() {
        return code;
    }

    public String getAction() {
        return action;
    }
}
