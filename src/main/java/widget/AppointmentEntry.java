/*
 * Immutable record of where one appointment sits in a day's compact list, with public final fields
 * read directly. firstSlot and slotSpan together cover slots firstSlot to firstSlot + slotSpan -
 * 1; for example, 3 and 2 cover slots 3 and 4.
 */
package widget;

/**
 * One appointment of a day's compact list: the day (millis at 00:00:01), its label, the sub column
 * it was placed in, its first slot, the service type and the number of slots it covers.
 */
public class AppointmentEntry {

    public final long dayMillis;
    public final String label;
    public final int subColumn;
    public final int firstSlot;
    public final int serviceTypeId;
    public final int slotSpan;

    public AppointmentEntry(long dayMillis, String label, int subColumn, int firstSlot, int serviceTypeId, int slotSpan) {
        this.dayMillis = dayMillis;
        this.label = label;
        this.subColumn = subColumn;
        this.firstSlot = firstSlot;
        this.serviceTypeId = serviceTypeId;
        this.slotSpan = slotSpan;
    }
}
