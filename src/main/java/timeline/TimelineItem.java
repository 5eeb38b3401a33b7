package timeline;

/**
 * Row state. Expanded always starts false, and detailed selects the layout.
 */
public class TimelineItem {
    public long rowId;
		public long timeMillis;
	public boolean expanded;
	public boolean detailed;
    public TimelineItem(long rowId_,long timeMillis_, boolean detailed_) {
		rowId = rowId_;
    	timeMillis = timeMillis_;
		expanded = false; detailed = detailed_;
	}
}
