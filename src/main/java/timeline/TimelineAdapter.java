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

/**
 * Binds one row per TimelineItem. A row expands on tap into a detail block, and its layout depends
 * on whether the item is detailed.
 */
public class TimelineAdapter extends RecyclerView.Adapter {

    private boolean hasSelection = false;
    private int expandedPosition = -1;
    private Activity activity;
    private DatabaseHelper database;
    private ArrayList items;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    /**
     * The list is kept, not copied. Later changes to it need a notify call. The fade-in lasts 300
     * ms and the fade-out 120 ms.
     */
    public TimelineAdapter(ActTimeLineRsv activity, DatabaseHelper database, ArrayList items) {
        this.activity = activity;
        this.database = database;
        this.items = items;

    	fadeInAnimation = new AlphaAnimation(0.0f/* fromAlpha */,1.0f /* toAlpha */);
    	fadeInAnimation.setDuration(300);
    	fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
    	{
    	    public void onAnimationEnd(Animation animation){}
    	    public void onAnimationRepeat(Animation animation) 	    {    	    }
    	    public void onAnimationStart(Animation animation) {  	    }
    	});

    	fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    	fadeOutAnimation.setDuration(120);
	}

    @Override
    public int getItemCount() {
	// A null list counts as empty.
	if (items == null) return 0;
	return items.size();
    }

    @Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
    {
		// Every holder comes from onCreateViewHolder, so the cast holds.
		bindItem((ItemHolder)vh, position);
    }

    // Fades the view in when expanding; otherwise fades it out and hides it at the end
    public void toggleWithAnimation(final LinearLayout v, boolean expand)
    {
    	Animation anim;
    	// The assignment inside the condition picks the fade-in when expanding. Collapsing, or a
    	// null fade-in, falls through to the fade-out.
    	if (!expand || (anim = fadeInAnimation) == null) {
    		if (fadeOutAnimation == null) return;
    		// The fade-out is shared by all rows, so its listener is replaced on each call and
    		// hides the view passed in this call.
    		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()  	{  	    public void onAnimationEnd(Animation animation) {               v.setVisibility(View.GONE); } 	    public void onAnimationRepeat(Animation animation) {}  	    public void onAnimationStart(Animation animation) {}  	});
    		anim = fadeOutAnimation;
    	}
    	// The fade-in has no listener that changes visibility, so the caller must make the view
    	// visible before expanding.
    	v.startAnimation(anim);
    }

    public void bindItem(ItemHolder viewHolder, final int position)
    {
    	final LinearLayout parent = viewHolder.layout;

    	// Holders are recycled, so visibility is reset on every bind. Otherwise a row could keep
    	// what the previous row showed.
    	parent.findViewById(R.id.timeline_row_time).setVisibility(View.VISIBLE);
    	parent.findViewById(R.id.timeline_row_name).setVisibility(View.VISIBLE);
    	parent.findViewById(R.id.timeline_row_place).setVisibility(View.GONE);
    	Calendar ca = Calendar.getInstance();

			if(  ((TimelineItem)items.get( position)).detailed)
			{	((ImageView)parent.findViewById(R.id.timeline_row_icon)).setImageResource( ThemeUtils.resolveResourceId(activity, R.attr.ico_route_location_end) );
			}
			else
			{ 	((ImageView)parent.findViewById(R.id.timeline_row_icon)).setImageResource( ThemeUtils.resolveResourceId(activity, R.attr.ico_route_location_start));
				parent.findViewById(R.id.timeline_row_note).setVisibility(View.GONE);
				parent.findViewById(R.id.timeline_row_name).setVisibility(View.GONE);
			}

			// Without a record, or with an empty one, only the time and the expand state are
			// bound.
			ContentValues values = ReservationRepository.getValues(((TimelineItem)items.get( position)).rowId, activity, database);
			if (values != null && values.size() > 0)
            {
            	             if(  ((TimelineItem)items.get( position)).detailed)
            	             {
            	            	 String note = values.getAsString(activity.getString(R.string.data_column_rez_finished_comment));
            	            	 if (note != null && ( ! note.isEmpty()) ) { ((TextView)parent.findViewById(R.id.timeline_row_note)).setText(note); parent.findViewById(R.id.timeline_row_note).setVisibility(View.VISIBLE); 	}
    			  				 else { 	((TextView)parent.findViewById(R.id.timeline_row_note)).setText(""); parent.findViewById(R.id.timeline_row_note).setVisibility(View.GONE); 		}

	    			  			 String name = values.getAsString(activity.getString(R.string.RReservation_name));
	    			  				if (name == null || name.isEmpty() ) {
	    			  					((TextView)parent.findViewById(R.id.timeline_row_name)).setText(""); parent.findViewById(R.id.timeline_row_name).setVisibility(View.GONE);
	    			  				}
	    			  				else {
			    			  			((TextView)parent.findViewById(R.id.timeline_row_name)).setText(name);
			    		    			parent.findViewById(R.id.timeline_row_name).setVisibility(View.VISIBLE);
	    			  				}
            	             }
            	             else {
            	            	 ((TextView)parent.findViewById(R.id.timeline_row_place)).setText(values.getAsString(activity.getString(R.string.RReservation_memo)));
            	            	 parent.findViewById(R.id.timeline_row_place).setVisibility(View.VISIBLE);
            	             }
            }

        // The header time comes from the item, not from the record.
        ca.setTimeInMillis( ((TimelineItem)items.get(position)).timeMillis);
       ((TextView)parent.findViewById(R.id.timeline_row_time)).setText (DateFormatter.formatDateTime(activity, ca ));

  	 parent.findViewById(R.id.timeline_row_header).setOnClickListener(new View.OnClickListener(){public void onClick(View v)
	        			{
	        				 ((TimelineItem)items.get( position)).expanded = ! ((TimelineItem)items.get( position)).expanded;
	        				 // Only the row tapped last is animated. Every other row is just shown
	        				 // or hidden when rebound.
	        				 expandedPosition = position;
	        				 // Rebinds every row, not only the tapped one, so all rows pick up the
	        				 // new expanded state.
	        				 notifyDataSetChanged();
	        		   }     			});

        if( ((TimelineItem)items.get( position)).expanded)
        {
		    			 parent.findViewById(R.id.timeline_row_edit).setVisibility(View.VISIBLE);
		    			 parent.findViewById(R.id.timeline_row_edit).setOnClickListener(new View.OnClickListener(){public void onClick(View v)
		    			 {
		    				Intent intent = new Intent(activity, ActEditHistoryEntry.class);
		    				intent.putExtra("id", ((TimelineItem)items.get( position)).rowId );
		  	            	// The result comes back to the activity under request code 9301.
		  	            	activity.startActivityForResult(intent, 9301);
		    			 }  });

	        	    // The details read the record again, so an expanded row queries it twice per
	        	    // bind.
	        	    bindDetails(viewHolder, position);
	             parent.findViewById(R.id.timeline_row_details).setVisibility(View.VISIBLE);
		      // Rows other than the one tapped last skip the animation, so recycled rows do not
		      // replay it while scrolling.
		      if (  expandedPosition == position   )
		    	  toggleWithAnimation( ((LinearLayout)parent.findViewById(R.id.timeline_row_details)), true);
        }
		    else {  parent.findViewById(R.id.timeline_row_edit).setVisibility(View.GONE);
					View contentHolder = parent.findViewById(R.id.timeline_row_details);
				// A collapsing row fades out and is hidden when the fade ends. Other collapsed
				// rows are hidden at once.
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
	// RecyclerView attaches the row itself, hence attachToRoot is false. The layout root must be a
	// LinearLayout for the cast.
	LinearLayout view = (LinearLayout) inflater.inflate(R.layout.timeline_row, parent,false);
	return new ItemHolder(view);
    }

    /**
     * Keeps the row root. Every view lookup goes through it.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder
    {
		public LinearLayout layout;

	public ItemHolder(LinearLayout v)  {
	    super(v);
	    layout = v;
	}
    }

    private void bindDetails(ItemHolder holder,
			int position) {
    	final ContentValues values = ReservationRepository.getValues(((TimelineItem)items.get( position)).rowId, activity, database);
    	// Without a record the detail views keep whatever was last bound to them.
    	if (values == null) return;

    	 Calendar ca = Calendar.getInstance();
    	 ca.setTimeInMillis(values.getAsLong( activity.getString(R.string.data_column_rez_date)));
    	 ((TextView)holder.layout.findViewById(R.id.timeline_details_date)).setText(DateFormatter.formatDate(activity, ca));
    	 holder.layout.findViewById(R.id.timeline_details_date).setVisibility(View.VISIBLE);

    	 String code = values.getAsString(activity.getString(R.string.data_column_rez_code));
    	 if (code != null && (! code.isEmpty()) ) {((TextView)holder.layout.findViewById(R.id.timeline_details_code)).setText(code); holder.layout.findViewById(R.id.timeline_details_code).setVisibility(View.VISIBLE); 	}
		 else {   ((TextView)holder.layout.findViewById(R.id.timeline_details_code)).setText(""); holder.layout.findViewById(R.id.timeline_details_code).setVisibility(View.GONE); 	}

    	int shownDetails;
    	if (((TimelineItem)items.get(position)).detailed ) {

    	 String name = values.getAsString(activity.getString(R.string.RReservation_name));
	     if (name != null && !name.isEmpty() ) {
		 ((TextView)holder.layout.findViewById(R.id.details_reservation_name)).setText("* " + name + " *");
       holder.layout.findViewById(R.id.details_reservation_name).setVisibility(View.VISIBLE);
	    }
		else {  ((TextView)holder.layout.findViewById(R.id.details_reservation_name)).setText(""); holder.layout.findViewById(R.id.details_reservation_name).setVisibility(View.GONE); 	 }

    	 ca.setTimeInMillis(values.getAsLong( activity.getString(R.string.RAction_finish_time)));
    			 String temperature = values.getAsString( activity.getString(R.string.RReservation_temperature));
    			 ((TextView)holder.layout.findViewById(R.id.details_reservation_temperature)).setText( temperature );
    	       holder.layout.findViewById(R.id.details_reservation_temperature).setVisibility(View.VISIBLE);

			 String place = values.getAsString(activity.getString(R.string.RReservation_memo));
			 if (place != null && !place.isEmpty() ) {
			 ((TextView)holder.layout.findViewById(R.id.details_reservation_notes)).setText(place);
	       holder.layout.findViewById(R.id.details_reservation_notes).setVisibility(View.VISIBLE);
			}
		    else {  ((TextView)holder.layout.findViewById(R.id.details_reservation_notes)).setText(""); holder.layout.findViewById(R.id.details_reservation_notes).setVisibility(View.GONE);  }

    	       String rideIds = values.getAsString(activity.getString(R.string.RReservation_rides_rs));
			   // A raw list of ride numbers is replaced by its summary, which is written back to the record
			   if (rideIds != null && rideIds.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
				   rideIds = ReservationDataLoader.buildRideSummaryList(activity, database, rideIds);
			  ContentValues newValues = new ContentValues();
			    newValues.put(activity.getString(R.string.RReservation_rides_rs), rideIds);
			    // This bind writes to the database. From then on the stored value is the summary,
			    // not the raw list.
			    ReservationRepository.updateValues(((TimelineItem)items.get( position)).rowId,newValues,activity, database);
			   }
			if (rideIds != null && (! rideIds.isEmpty()) ) {((TextView)holder.layout.findViewById(R.id.details_reservation_rides)).setText(rideIds); holder.layout.findViewById(R.id.details_reservation_rides).setVisibility(View.VISIBLE); 	}
			  else { ((TextView)holder.layout.findViewById(R.id.details_reservation_rides)).setText(""); holder.layout.findViewById(R.id.details_reservation_rides).setVisibility(View.GONE);			}

			 String tags = values.getAsString(activity.getString(R.string.RReservation_tagsstr));
			 if (tags != null && !tags.isEmpty() ) {
			 ((TextView)holder.layout.findViewById(R.id.details_reservation_tags)).setText(tags);
	       holder.layout.findViewById(R.id.details_reservation_tags).setVisibility(View.VISIBLE);
			}
		    else {  ((TextView)holder.layout.findViewById(R.id.details_reservation_tags)).setText(""); holder.layout.findViewById(R.id.details_reservation_tags).setVisibility(View.GONE);  }

			 String address1 = values.getAsString(activity.getString(R.string.RReservation_address1));
			 if (address1 != null && !address1.isEmpty() ) {
			 ((TextView)holder.layout.findViewById(R.id.details_reservation_address1)).setText(address1);
	       holder.layout.findViewById(R.id.details_reservation_address1).setVisibility(View.VISIBLE);
			}
		    else {  ((TextView)holder.layout.findViewById(R.id.details_reservation_address1)).setText(""); holder.layout.findViewById(R.id.details_reservation_address1).setVisibility(View.GONE);  }

			 String address2 = values.getAsString(activity.getString(R.string.RReservation_address2));
			 if (address2 != null && !address2.isEmpty() ) {
			 ((TextView)holder.layout.findViewById(R.id.details_reservation_address2)).setText(address2);
	       holder.layout.findViewById(R.id.details_reservation_address2).setVisibility(View.VISIBLE);
			}
		    else {  ((TextView)holder.layout.findViewById(R.id.details_reservation_address2)).setText(""); holder.layout.findViewById(R.id.details_reservation_address2).setVisibility(View.GONE);  }

			  // The map button needs both coordinates present and not both -1. For example, (-1,
			  // 5.2) still shows it, while (-1, -1) hides it.
			  if (	values.getAsDouble( activity.getString(R.string.P_LATITUDE)) !=null && values.getAsDouble( activity.getString(R.string.P_LONGITUDE)) !=null && ( values.getAsDouble( activity.getString(R.string.P_LATITUDE))!=-1 ||	values.getAsDouble( activity.getString(R.string.P_LONGITUDE))!=-1	) ) {  holder.layout.findViewById(R.id.btnShowLocl).setOnClickListener(new View.OnClickListener(){public void onClick(View v)
		    			{     Intent showLocIntent = new Intent(activity, MapItemLocationAct.class);
		            	      showLocIntent.putExtra("lat", values.getAsDouble( activity.getString(R.string.P_LATITUDE)) );showLocIntent.putExtra("lng", values.getAsDouble( activity.getString(R.string.P_LONGITUDE)) );
		    			      // The result comes back to the activity under request code 9084.
		    			      activity.startActivityForResult(showLocIntent, 9084);
		    			}});
		    holder.layout.findViewById(R.id.btnShowLocl).setVisibility(View.VISIBLE);
		    } else {   holder.layout.findViewById(R.id.btnShowLocl).setVisibility(View.GONE); }

       	holder.layout.findViewById(R.id.details_reservation_view).setVisibility(View.GONE);
       	// Names the detail container made visible at the end. The other container has just been
       	// hidden.
       	shownDetails = R.id.details_reservation_warnings;
    	} else {
        		 // -1 marks no time. The time view is then left untouched.
        		 if(  ( values.getAsLong(activity.getString(R.string.RAction_start_time) ) ) !=-1) {
	    				  ca.setTimeInMillis( values.getAsLong(activity.getString(R.string.RAction_start_time) ));
					      String dateStr = DateFormatter.formatDateTime(activity, ca);

					      if (dateStr != null && !dateStr.isEmpty() ) {
							 ((TextView)holder.layout.findViewById(R.id.details_reservation_date)).setText( dateStr);
					 	       holder.layout.findViewById(R.id.details_reservation_date).setVisibility(View.VISIBLE);
					 	      }
						 	else { ((TextView)holder.layout.findViewById(R.id.details_reservation_date)).setText(""); holder.layout.findViewById(R.id.details_reservation_date).setVisibility(View.GONE); }
        		 }
					 String place = values.getAsString(activity.getString(R.string.RReservation_memo));
					 if (place != null && !place.isEmpty() ) {
					 ((TextView)holder.layout.findViewById(R.id.details_reservation_address3)).setText(place);
			 	       holder.layout.findViewById(R.id.details_reservation_address3).setVisibility(View.VISIBLE);
					}
				 	else { ((TextView)holder.layout.findViewById(R.id.details_reservation_address3)).setText(""); holder.layout.findViewById(R.id.details_reservation_address3).setVisibility(View.GONE);  }
					 String address1 = values.getAsString(activity.getString(R.string.RReservation_address1));
					 if (address1 != null && !address1.isEmpty() ) {
					 ((TextView)holder.layout.findViewById(R.id.details_reservation_address)).setText(address1);
			 	       holder.layout.findViewById(R.id.details_reservation_address).setVisibility(View.VISIBLE);
					}
				 	else { ((TextView)holder.layout.findViewById(R.id.details_reservation_address)).setText(""); holder.layout.findViewById(R.id.details_reservation_address).setVisibility(View.GONE); }
				 	String address2 = values.getAsString(activity.getString(R.string.RReservation_address2));
				 	if (address2 != null && !address2.isEmpty() ) {
					 ((TextView)holder.layout.findViewById(R.id.details_reservation_second_address)).setText(address2);
			 	       holder.layout.findViewById(R.id.details_reservation_second_address).setVisibility(View.VISIBLE);
					}
				 	else { ((TextView)holder.layout.findViewById(R.id.details_reservation_second_address)).setText(""); holder.layout.findViewById(R.id.details_reservation_second_address).setVisibility(View.GONE);  }

					holder.layout.findViewById(R.id.details_reservation_warnings).setVisibility(View.GONE);
					// Here the other container is the one shown.
					shownDetails = R.id.details_reservation_view;
    	}
	      	holder.layout.findViewById(shownDetails).setVisibility(View.VISIBLE);
	}
}
