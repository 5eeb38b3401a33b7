/*
 * Immutable value for one search hit; every field is set once in the constructor.
 */
package booking;

/**
 * A search hit: reservation id, start time, the colour code of its group and two texts.
 */
public class Booking {
    public final long id;
    public final long startMillis;
    /**
     * The group's colour code, kept exactly as passed in.
     */
    public final int color;
    public final String title;
    public final String subtitle;

    public Booking(long id, long startMillis, int color, String title, String subtitle) {
        this.id = id;
        this.startMillis = startMillis;
        this.color = color;
        this.title = title;
        this.subtitle = subtitle;
    }
}
