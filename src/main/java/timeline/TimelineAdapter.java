/*
 * Shows a list of TimelineItem rows in a RecyclerView. For each row the record is loaded by row id
 * through ReservationRepository.getValues and bound into an inflated LinearLayout. bindItem fills
 * the header, which has the item's time, an icon, and either note and name or a place text,
 * depending on the item's detailed flag. It also wires a tap that flips the item's expanded flag
 * and rebinds every row. Expanded rows get bindDetails, which fills one of two detail panels and
 * may write a ride summary back to the record. expandedPosition marks the last tapped row so only
 * that row animates during the rebind.
 */
package timeline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.ReservationRepository;
import gmin.app.reservations.hr2g.free.R;
import app.reservations.cache.ReservationDataLoader;
import app.reservations.cache.ThemeUtils;

import gmin.app.reservations.hr2g.free.history.ActEditHistoryEntry;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;

public class TimelineAdapter extends RecyclerView.Adapter {

    private boolean hasSelection = false;
    /**
     * Position of the most recently tapped row, or -1 before any tap; bindItem animates only the
     * row at this position, so other rows rebound by notifyDataSetChanged change visibility
     * without animating.
     */
    private int expandedPosition = -1;
    private Activity activity;
    private DatabaseHelper database;
    /**
     * Elements are cast to TimelineItem on every access, and the adapter flips their expanded flag
     * in place, so the caller's list objects carry the expand state.
     */
    private ArrayList items;
    /**
     * Created once in the constructor and shared by every row.
     */
    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    public TimelineAdapter(ActTimeLineRsv activity, DatabaseHelper database, ArrayList items) {
        this.activity = activity;
        this.database = database;
        this.items = items;

    	// A 300 ms fade from fully transparent to opaque, used when a row expands.
    	fadeInAnimation = new AlphaAnimation(0.0f/* fromAlpha */,1.0f /* toAlpha */);
    	fadeInAnimation.setDuration(300);
    	fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
    	{
    	    public void onAnimationEnd(Animation animation){}
    	    public void onAnimationRepeat(Animation animation) 	    {    	    }
    	    public void onAnimationStart(Animation animation) {  	    }
    	});

    	// A 120 ms fade to transparent; its listener is set on each use in toggleWithAnimation so
    	// it hides the view being collapsed.
    	fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    	fadeOutAnimation.setDuration(120);
	}

    @Override
    public int getItemCount() {
	// A null list is reported as zero rows.
	if (items == null) return 0;
	return items.size();
    }

    @Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
    {
		// Every holder comes from onCreateViewHolder, so the cast to ItemHolder holds.
		bindItem((ItemHolder)vh, position);
    }

    // Fades the view in when expanding; otherwise fades it out and hides it at the end
    public void toggleWithAnimation(final LinearLayout v, boolean expand)
    {
    	// With expand true the assignment picks fadeInAnimation and skips the block; with expand
    	// false the fade-out path runs, and it returns without animating if no fade-out exists.
    	Animation anim;
    	if (!expand || (anim = fadeInAnimation) == null) {
    		if (fadeOutAnimation == null) return;
    		// The shared fade-out gets a fresh listener that captures this call's view, so that
    		// view becomes GONE when the fade ends instead of snapping to transparent and staying
    		// laid out.
    		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()  	{  	    public void onAnimationEnd(Animation animation) {               v.setVisibility(View.GONE); } 	    public void onAnimationRepeat(Animation animation) {}  	    public void onAnimationStart(Animation animation) {}  	});
    		anim = fadeOutAnimation;
    	}
    	v.startAnimation(anim);
    }

    /**
     * Fills the header from the item and its record, then either fills and shows the detail panel
     * (2131296796) or hides it, fading only the row at expandedPosition.
     */
    public void bindItem(ItemHolder viewHolder, final int position)
    {
    	final LinearLayout parent = viewHolder.layout;

    	// Recycled rows keep the visibility of their previous binding, so these three views are
    	// reset before the branches below decide what shows.
    	parent.findViewById(2131296981).setVisibility(View.VISIBLE);
    	parent.findViewById(2131296989).setVisibility(View.VISIBLE);
    	parent.findViewById(2131296991).setVisibility(View.GONE);
    	Calendar ca = Calendar.getInstance();

			// Detailed items use the end icon. Other items use the start icon, and their note and
			// name views are hidden because the non-detailed branch below never shows them.
			if(  ((TimelineItem)items.get( position)).detailed)
			{	((ImageView)parent.findViewById(2131296986)).setImageResource( ThemeUtils.resolveResourceId(activity, R.attr.ico_route_location_end) );
			}
			else
			{ 	((ImageView)parent.findViewById(2131296986)).setImageResource( ThemeUtils.resolveResourceId(activity, R.attr.ico_route_location_start));
				parent.findViewById(2131296990).setVisibility(View.GONE);
				parent.findViewById(2131296989).setVisibility(View.GONE);
			}

			// The record is read again on every bind; a null or empty result skips all header text
			// below but the time is still set.
			ContentValues values = ReservationRepository.getValues(((TimelineItem)items.get( position)).rowId, activity, database);
			if (values != null && values.size() > 0)
            {
            	             if(  ((TimelineItem)items.get( position)).detailed)
            	             {
            	            	 // Record keys are string resources, the same ones bindDetails
            	            	 // uses, so both methods read the same columns.
            	            	 String note = values.getAsString(activity.getString(2131689835));
            	            	 if (note != null && ( ! note.isEmpty()) ) { ((TextView)parent.findViewById(2131296990)).setText(note); parent.findViewById(2131296990).setVisibility(View.VISIBLE); 	}
    			  				 else { 	((TextView)parent.findViewById(2131296990)).setText(""); parent.findViewById(2131296990).setVisibility(View.GONE); 		}

	    			  			 String name = values.getAsString(activity.getString(2131689823));
	    			  				// A missing or empty name hides its view rather than leaving a
	    			  				// blank line.
	    			  				if (name == null || name.isEmpty() ) {
	    			  					((TextView)parent.findViewById(2131296989)).setText(""); parent.findViewById(2131296989).setVisibility(View.GONE);
	    			  				}
	    			  				else {
			    			  			((TextView)parent.findViewById(2131296989)).setText(name);
			    		    			parent.findViewById(2131296989).setVisibility(View.VISIBLE);
	    			  				}
            	             }
            	             else {
            	            	 ((TextView)parent.findViewById(2131296991)).setText(values.getAsString(activity.getString(2131689839)));
            	            	 parent.findViewById(2131296991).setVisibility(View.VISIBLE);
            	             }
            }

        // The header time comes from the item's timeMillis, not from the record.
        ca.setTimeInMillis( ((TimelineItem)items.get(position)).timeMillis);
       ((TextView)parent.findViewById(2131296981)).setText (DateFormatter.formatDateTime(activity, ca ));

  	 // A tap flips only this item's flag, remembers its position and rebinds all rows. For
  	 // example, tapping collapsed row 3 sets expanded true and expandedPosition 3, so on rebind
  	 // row 3 fades its panel in while other expanded rows simply stay visible.
  	 parent.findViewById(2131296985).setOnClickListener(new View.OnClickListener(){public void onClick(View v)
	        			{
	        				 ((TimelineItem)items.get( position)).expanded = ! ((TimelineItem)items.get( position)).expanded;
	        				 expandedPosition = position;
	        				 notifyDataSetChanged();
	        		   }     			});

        if( ((TimelineItem)items.get( position)).expanded)
        {
		    			 parent.findViewById(2131296982).setVisibility(View.VISIBLE);
		    			 // Opens the edit screen for this record, passing its rowId under "id" and
		    			 // waiting for a result.
		    			 parent.findViewById(2131296982).setOnClickListener(new View.OnClickListener(){public void onClick(View v)
		    			 {
		    				Intent intent = new Intent(activity, ActEditHistoryEntry.class);
		    				intent.putExtra("id", ((TimelineItem)items.get( position)).rowId );
		  	            	activity.startActivityForResult(intent, 9301);
		    			 }  });

	        	    // Details are filled before the panel is made visible, so it never shows with
	        	    // a previous row's content.
	        	    bindDetails(viewHolder, position);
	             // Every expanded row shows its panel; only the last tapped one also fades in.
	             parent.findViewById(2131296796).setVisibility(View.VISIBLE);
		      if (  expandedPosition == position   )
		    	  toggleWithAnimation( ((LinearLayout)parent.findViewById(2131296796)), true);
        }
		    else {  parent.findViewById(2131296982).setVisibility(View.GONE);
					View contentHolder = parent.findViewById(2131296796);
				// The row just collapsed fades out and is hidden when the fade ends; any other
				// collapsed row is hidden at once.
				if (  expandedPosition == position   )
				{
		    	  toggleWithAnimation( (LinearLayout)contentHolder , false);
				}
				else {contentHolder.setVisibility(View.GONE);}
        }
}

    @Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
	LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
	// attachToRoot is false because RecyclerView adds the row to the parent itself.
	LinearLayout view = (LinearLayout) inflater.inflate(2131493033, parent,false);
	return new ItemHolder(view);
    }

    /**
     * Keeps only the row's root layout; child views are looked up with findViewById on each bind.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder
    {
		public LinearLayout layout;

	public ItemHolder(LinearLayout v)  {
	    super(v);
	    layout = v;
	}
    }

    /**
     * Reloads the record and fills one of two panels: detailed items fill 2131296658 and hide
     * 2131296665, other items do the reverse, and shownDetails names the panel made visible at the
     * end. A null record returns before any panel is touched.
     */
    private void bindDetails(ItemHolder holder,
			int position) {
    	final ContentValues values = ReservationRepository.getValues(((TimelineItem)items.get( position)).rowId, activity, database);
    	if (values == null) return;

    	 Calendar ca = Calendar.getInstance();
    	 // The record's date key is shown with formatDate, which is separate from the header's
    	 // formatDateTime.
    	 ca.setTimeInMillis(values.getAsLong( activity.getString(2131689817)));
    	 ((TextView)holder.layout.findViewById(2131296974)).setText(DateFormatter.formatDate(activity, ca));
    	 holder.layout.findViewById(2131296974).setVisibility(View.VISIBLE);

    	 String code = values.getAsString(activity.getString(2131689816));
    	 if (code != null && (! code.isEmpty()) ) {((TextView)holder.layout.findViewById(2131296973)).setText(code); holder.layout.findViewById(2131296973).setVisibility(View.VISIBLE); 	}
		 else {   ((TextView)holder.layout.findViewById(2131296973)).setText(""); holder.layout.findViewById(2131296973).setVisibility(View.GONE); 	}

    	int shownDetails;
    	if (((TimelineItem)items.get(position)).detailed ) {

    	 String name = values.getAsString(activity.getString(2131689823));
	     if (name != null && !name.isEmpty() ) {
		 ((TextView)holder.layout.findViewById(2131296657)).setText("* " + name + " *");
       holder.layout.findViewById(2131296657).setVisibility(View.VISIBLE);
	    }
		else {  ((TextView)holder.layout.findViewById(2131296657)).setText(""); holder.layout.findViewById(2131296657).setVisibility(View.GONE); 	 }

    	 ca.setTimeInMillis(values.getAsLong( activity.getString(2131689824)));
    			 String temperature = values.getAsString( activity.getString(2131689822));
    			 ((TextView)holder.layout.findViewById(2131296661)).setText( temperature );
    	       holder.layout.findViewById(2131296661).setVisibility(View.VISIBLE);

			 String place = values.getAsString(activity.getString(2131689839));
			 if (place != null && !place.isEmpty() ) {
			 ((TextView)holder.layout.findViewById(2131296663)).setText(place);
	       holder.layout.findViewById(2131296663).setVisibility(View.VISIBLE);
			}
		    else {  ((TextView)holder.layout.findViewById(2131296663)).setText(""); holder.layout.findViewById(2131296663).setVisibility(View.GONE);  }

    	       String rideIds = values.getAsString(activity.getString(2131689829));
			   // A raw list of ride numbers is replaced by its summary, which is written back to the record
			   if (rideIds != null && rideIds.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
				   rideIds = ReservationDataLoader.buildRideSummaryList(activity, database, rideIds);
			  ContentValues newValues = new ContentValues();
			    newValues.put(activity.getString(2131689829), rideIds);
			    // The summary is saved under the same key for this item's rowId, and the summary
			    // is what the view below shows.
			    ReservationRepository.updateValues(((TimelineItem)items.get( position)).rowId,newValues,activity, database);
			   }
			if (rideIds != null && (! rideIds.isEmpty()) ) {((TextView)holder.layout.findViewById(2131296659)).setText(rideIds); holder.layout.findViewById(2131296659).setVisibility(View.VISIBLE); 	}
			  else { ((TextView)holder.layout.findViewById(2131296659)).setText(""); holder.layout.findViewById(2131296659).setVisibility(View.GONE);			}

			 String tags = values.getAsString(activity.getString(2131689836));
			 if (tags != null && !tags.isEmpty() ) {
			 ((TextView)holder.layout.findViewById(2131296662)).setText(tags);
	       holder.layout.findViewById(2131296662).setVisibility(View.VISIBLE);
			}
		    else {  ((TextView)holder.layout.findViewById(2131296662)).setText(""); holder.layout.findViewById(2131296662).setVisibility(View.GONE);  }

			 String address1 = values.getAsString(activity.getString(2131689818));
			 if (address1 != null && !address1.isEmpty() ) {
			 ((TextView)holder.layout.findViewById(2131296656)).setText(address1);
	       holder.layout.findViewById(2131296656).setVisibility(View.VISIBLE);
			}
		    else {  ((TextView)holder.layout.findViewById(2131296656)).setText(""); holder.layout.findViewById(2131296656).setVisibility(View.GONE);  }

			 String address2 = values.getAsString(activity.getString(2131689819));
			 if (address2 != null && !address2.isEmpty() ) {
			 ((TextView)holder.layout.findViewById(2131296660)).setText(address2);
	       holder.layout.findViewById(2131296660).setVisibility(View.VISIBLE);
			}
		    else {  ((TextView)holder.layout.findViewById(2131296660)).setText(""); holder.layout.findViewById(2131296660).setVisibility(View.GONE);  }

			  // The map button appears only when both coordinates are present and they are not
			  // both -1; (-1, 12.5) still shows it. At tap time the listener reads the coordinates
			  // from the captured record and passes them as "lat" and "lng".
			  if (	values.getAsDouble( activity.getString(2131689827)) !=null && values.getAsDouble( activity.getString(2131689828)) !=null && ( values.getAsDouble( activity.getString(2131689827))!=-1 ||	values.getAsDouble( activity.getString(2131689828))!=-1	) ) {  holder.layout.findViewById(2131296830).setOnClickListener(new View.OnClickListener(){public void onClick(View v)
		    			{     Intent showLocIntent = new Intent(activity, MapItemLocationAct.class);
		            	      showLocIntent.putExtra("lat", values.getAsDouble( activity.getString(2131689827)) );showLocIntent.putExtra("lng", values.getAsDouble( activity.getString(2131689828)) );
		    			      activity.startActivityForResult(showLocIntent, 9084);
		    			}});
		    holder.layout.findViewById(2131296830).setVisibility(View.VISIBLE);
		    } else {   holder.layout.findViewById(2131296830).setVisibility(View.GONE); }

       	// Hides the other detail panel so only one is visible.
       	holder.layout.findViewById(2131296665).setVisibility(View.GONE);
       	shownDetails = 2131296658;
    	} else {
        		 // A stored value of -1 means there is no date, and the date view is left
        		 // untouched.
        		 if(  ( values.getAsLong(activity.getString(2131689838) ) ) !=-1) {
	    				  ca.setTimeInMillis( values.getAsLong(activity.getString(2131689838) ));
					      String dateStr = DateFormatter.formatDateTime(activity, ca);

					      if (dateStr != null && !dateStr.isEmpty() ) {
							 ((TextView)holder.layout.findViewById(2131296648)).setText( dateStr);
					 	       ((TextView)holder.layout.findViewById(2131296648)).setVisibility(View.VISIBLE);
					 	      }
						 	else { ((TextView)holder.layout.findViewById(2131296648)).setText(""); ((TextView)holder.layout.findViewById(2131296648)).setVisibility(View.GONE); }
        		 }
					 String place = values.getAsString(activity.getString(2131689839));
					 if (place != null && !place.isEmpty() ) {
					 ((TextView)holder.layout.findViewById(2131296650)).setText(place);
			 	       ((TextView)holder.layout.findViewById(2131296650)).setVisibility(View.VISIBLE);
					}
				 	else { ((TextView)holder.layout.findViewById(2131296650)).setText(""); ((TextView)holder.layout.findViewById(2131296650)).setVisibility(View.GONE);  }
					 String address1 = values.getAsString(activity.getString(2131689818));
					 if (address1 != null && !address1.isEmpty() ) {
					 ((TextView)holder.layout.findViewById(2131296647)).setText(address1);
			 	       ((TextView)holder.layout.findViewById(2131296647)).setVisibility(View.VISIBLE);
					}
				 	else { ((TextView)holder.layout.findViewById(2131296647)).setText(""); ((TextView)holder.layout.findViewById(2131296647)).setVisibility(View.GONE); }
				 	String address2 = values.getAsString(activity.getString(2131689819));
				 	if (address2 != null && !address2.isEmpty() ) {
					 ((TextView)holder.layout.findViewById(2131296649)).setText(address2);
			 	       ((TextView)holder.layout.findViewById(2131296649)).setVisibility(View.VISIBLE);
					}
				 	else { ((TextView)holder.layout.findViewById(2131296649)).setText(""); ((TextView)holder.layout.findViewById(2131296649)).setVisibility(View.GONE);  }

					holder.layout.findViewById(2131296658).setVisibility(View.GONE);
					shownDetails = 2131296665;
    	}
	      	// Shows the panel picked by the branch above.
	      	holder.layout.findViewById(shownDetails).setVisibility(View.VISIBLE);
	}
}
