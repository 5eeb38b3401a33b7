/*
 * Data for one history row; linkedId above zero selects the finish layout in HistoryAdapter, and
 * selected, false at creation, tracks long-press selection.
 */
package app.reservations.ui;

public class ReservationEntry {
	public long reservationId;
	public long linkedId;
	public long timeMillis;
	public String title;
	public String subtitle;
	public boolean selected;

	public ReservationEntry(long reservationId, long linkedId, long timeMillis, String title, String subtitle) {
		this.reservationId = reservationId;
		this.linkedId = linkedId;
		this.timeMillis = timeMillis;
		this.title = title;
		this.subtitle = subtitle;
		selected = false;
	}
}
