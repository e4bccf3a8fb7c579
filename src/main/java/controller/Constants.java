package controller;

/** Constants shared by the screens. */
public final class Constants {
    /** The delimiter of the feed's list texts (dates "yyyy,MM,dd", several phone numbers), as a regex. */
    public static final String JSON_DATE_DELI = ",";

    /**
     * Holds constants only, so it is never instantiated.
     */
    private Constants() {}
}
