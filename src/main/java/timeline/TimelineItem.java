/*
 * One timeline row: record row id, display time, detailed flag, and expanded flag starting false.
 */
package timeline;

public class TimelineItem {
    public long rowId;
		public long timeMillis;
	public boolean expanded;
	public boolean detailed;
    public TimelineItem(long rowId,long timeMillis, boolean detailed) {
		this.rowId = rowId;
    	this.timeMillis = timeMillis;
		expanded = false; this.detailed = detailed;
	}
}
