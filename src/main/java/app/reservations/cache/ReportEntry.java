/*
 * Holds one report row: a name, display text, an amount, its reservation id and a count.
 * ReportBuilder sets a real amount only on the total row, which also uses -1 as its reservation
 * id; the fields cannot change after construction.
 */
package app.reservations.cache;

public class ReportEntry {
    private double amount;
    private int count;
    private String description;
    private String name;
    private long reservationId;

    public ReportEntry(String name, String description, double amount, long reservationId, int count) {
        this.name = name;
        this.description = description;
        this.amount = amount;
        this.reservationId = reservationId;
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public int getCount() {
        return count;
    }

    public long getReservationId() {
        return reservationId;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
