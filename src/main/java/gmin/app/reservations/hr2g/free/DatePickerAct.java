/*
 * Shows a month grid of day cells laid out Monday first and returns the tapped day to the caller
 * as an activity result. onCreate reads the starting date from the "y", "m" and "d" extras into
 * the shared calendar field, loads the weekend setting and wires the back, next and today buttons,
 * and onStart then calls buildCalendar. shiftMonth moves calendar by one month and rebuilds the
 * grid, while countWeeks and buildCalendar read only its year and month. Each result carries the
 * incoming "svi" value, the chosen y/m/d with a 0-based month, and the original date as fy/fm/fd.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.reservations.cache.DatabaseInitializer;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.DayCellView;
import app.reservations.cache.ThemeUtils;

import java.util.Calendar;

public class DatePickerAct extends Activity 
{
	
	/**
	 * Reference to this instance, used as the Context for theme lookups and string resources and
	 * as the target of finish() in closeActivity.
	 */
	Activity activity = DatePickerAct.this;

	/**
	 * Holds the displayed month, of which only the year and month are read when building the grid.
	 * It starts at the current time and onCreate moves it to the passed date.
	 */
	Calendar calendar 			= Calendar.getInstance();
	/**
	 * Comma-separated day numbers read by isWeekend, from 1 for Monday to 7 for Sunday. With this
	 * default every day counts as a weekend day until onCreate replaces it with the stored
	 * setting.
	 */
	String weekendDays			= "1,2,3,4,5,6,7";
	/**
	 * Date passed in by the caller, sent back as fy/fm/fd and highlighted by buildCalendar.
	 * fromYear and fromMonth stay 0 when unset, and a fromDay of -1 matches no cell, so nothing is
	 * marked as the from date.
	 */
	int fromYear, fromMonth; 
	int fromDay					= -1;
	
	
	/**
	 * Header text colours for weekdays and Sunday. They are static, so every instance shares them,
	 * and onCreate overwrites them from theme attributes before any grid is built.
	 */
	static int dayTextColor = 0xffffffff;
	static int holidayTextColor = 0xffff5555;

	
	/**
	 * Adds an empty spacer row to pad the calendar when needed.
	 */
	private void addTrailingWeekRow(final int week, final TableLayout mainTl, final TableLayout.LayoutParams tableParams, final TableRow.LayoutParams fullCellParams, final TableRow.LayoutParams halfCellParams, final int pad)
	{
		// buildCalendar calls this both above and below the day rows. A 4-week month gets two
		// full-height spacers and a 5-week month two half-height ones, which pads the grid toward
		// the 6-week height. A 6-week month gets none.
		if (week < 6)
		{
			final TableRow spacerRow 		= new TableRow(getApplicationContext());
			spacerRow.setPadding(pad, pad, pad, pad);

			// The spacer is a day cell with a placeholder date and no click listener, so tapping
			// it returns nothing.
			final DayCellView spacerCell = new DayCellView(getApplicationContext(), 1, 1, 1);

            ThemeUtils.applyTextStyle(activity, spacerCell, R.style.DeviceStyle);

            // 0x112233 has a zero alpha byte, so the spacer is drawn fully transparent.
            spacerCell.setBackgroundColor(0x112233);
			
			spacerCell.setPadding(0, 0, 0, 0);

			if (week == 4)
				spacerRow.addView(spacerCell, fullCellParams);
			else
				spacerRow.addView(spacerCell, halfCellParams);
			
			mainTl.addView(spacerRow, tableParams);			
		}

	}
	
	/**
	 * Changes the displayed month in the picker.
	 */
	private boolean shiftMonth(final View v)
	{
		// Any view other than devBack moves forward, which lets the back and next buttons share
		// this handler.
		final int step				= v.getId() == R.id.devBack ? -1 : 1;
		// The step is tried on a copy first, so calendar changes only when the result stays within
		// 1970 to 2100. For example, going back from January 1970 lands in 1969 and is ignored,
		// leaving the title and grid as they are.
		final Calendar shifted 		= Calendar.getInstance();
		shifted.setTimeInMillis(calendar.getTimeInMillis());
		shifted.add(Calendar.MONTH, step);
	
		if (shifted.get(Calendar.YEAR) >= 1970 && shifted.get(Calendar.YEAR) <= 2100)
		{
			// Calendar.add keeps the step to exactly one month even when the day does not exist;
			// 31 January plus one month becomes the last day of February. The day has no effect
			// here, since only the year and month are read.
			calendar.add(Calendar.MONTH, step);

	        ((TextView) findViewById(R.id.devMonthTitle)).setText(DateFormatter.getMonthName(calendar) + " " + calendar.get(Calendar.YEAR));
	        
	        buildCalendar();
		}

		// Both button listeners ignore this return value.
		return false;
	}
	
	/**
	 * Counts how many week rows are needed for the displayed month.
	 */
	private int countWeeks()
	{
		// Repeats the day walk of buildCalendar without creating views, so both agree on the row
		// count. The result is 4, 5 or 6.
		final Calendar cal 		= Calendar.getInstance();
		
		cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		
		int week 				= 1;
		// beforeMonth stays 1 until the walk reaches the weekday of the 1st, which is the 1st itself. That
		// keeps the step from the previous month into this one from ending the loop.
		int firstWeekday					= cal.get(Calendar.DAY_OF_WEEK);
		int beforeMonth					= 1;
	
		// always MONDAY
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			cal.add(Calendar.DATE, -1);
		
		// Walks day by day from the Monday on or before the 1st, and week rises every seventh
		// step. Example: a 31-day month starting on a Sunday walks 6 lead days plus 31, which is
		// steps 0 to 36, so week reaches 6. At most 37 steps are ever needed, so the loop never
		// reaches the cap of 52.
		for (int i = 0; i < 52; i++)
		{			
			if (cal.get(Calendar.DAY_OF_WEEK) == firstWeekday)
				beforeMonth = 0;
			
			if (i % 7 == 0 && i > 0)
				week++;
		
			final int month 	= cal.get(Calendar.MONTH);
			cal.add(Calendar.DATE, 1);

			// The month is compared across the step, so the last day of the month is counted
			// before the loop ends.
			if (beforeMonth == 0 && cal.get(Calendar.MONTH) != month)
				break;
		}
		
		return week;
	}
	
	/**
	 * Builds the calendar table for the current month.
	 */
	private void buildCalendar()
	{
		// Cell sizes come from dimension resources. The horizontal margin is 1.6 times the
		// padding, so a padding of 10 px gives a 16 px margin. Half cells are half the normal
		// height and are used only by the spacer rows.
		final int cellPadding	= getResources().getDimensionPixelSize(R.dimen.mcp);
		final int cellMargin			= (int)(cellPadding * 1.6f);
		final TableLayout.LayoutParams mainTableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		mainTableLayoutParams.setMargins(0, 0, 0, 0);
		final TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		cellParams.setMargins(cellMargin, 0, cellMargin, 0);
		cellParams.height	= getResources().getDimensionPixelSize(R.dimen.mch);
		cellParams.width		= getResources().getDimensionPixelSize(R.dimen.mcd);
		final TableRow.LayoutParams halfCellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		halfCellParams.setMargins(cellMargin, 0, cellMargin, 0);
		halfCellParams.height	= (int)(getResources().getDimensionPixelSize(R.dimen.mch) * 0.5f);
		halfCellParams.width	= getResources().getDimensionPixelSize(R.dimen.mcd);
		
		final TableLayout mainTl = (TableLayout)findViewById(R.id.tloop);
		mainTl.setPadding(getResources().getDimensionPixelSize(R.dimen.dev_dh), getResources().getDimensionPixelSize(R.dimen.dev_dh), getResources().getDimensionPixelSize(R.dimen.dev_dh), getResources().getDimensionPixelSize(R.dimen.dev_dh));
		
		// Clearing first lets shiftMonth call this again and replace the grid rather than add a
		// second one.
		mainTl.removeAllViews();
		
		// Today's date is captured before date is moved, for the isToday check in the day loop.
		final Calendar date		= Calendar.getInstance();
		final int todayYear	= date.get(Calendar.YEAR);
		final int todayMonth	= date.get(Calendar.MONTH);
		final int todayDay		= date.get(Calendar.DATE);

		date.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		date.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		date.set(Calendar.DATE, 1);
		date.set(Calendar.HOUR_OF_DAY, 1);

		// Weekday of the 1st, which the day loop uses to find where the days of the displayed
		// month begin.
		final int firstWeekday		= date.get(Calendar.DAY_OF_WEEK);
		
		TableRow mainRow 		= new TableRow(getApplicationContext());

		// Puts date on a Monday so the seven header cells run Monday to Sunday. Only their weekday
		// is used here.
		date.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		
		for (int i = 0; i < 7; i++)
		{
			final TextView headerCell 	= new TextView(getApplicationContext());

            ThemeUtils.applyTextStyle(this.activity, headerCell, R.style.DeviceStyle);

            headerCell.setContentDescription("dy" + i);
			
			headerCell.setPadding(0, 0, 0, 0);
			
			// Sunday gets the holiday colour.
			headerCell.setTextColor(date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? holidayTextColor : dayTextColor);

			headerCell.setGravity(Gravity.CENTER);
			
			// Monday to Saturday take pvc2 to pvc7, and Sunday takes pvc1.
			switch (date.get(Calendar.DAY_OF_WEEK))
			{
				case Calendar.MONDAY: headerCell.setText(activity.getString(R.string.pvc2));break;
				case Calendar.TUESDAY: headerCell.setText(activity.getString(R.string.pvc3));break;
				case Calendar.WEDNESDAY: headerCell.setText(activity.getString(R.string.pvc4));break;
				case Calendar.THURSDAY: headerCell.setText(activity.getString(R.string.pvc5));break;
				case Calendar.FRIDAY: headerCell.setText(activity.getString(R.string.pvc6));break;
				case Calendar.SATURDAY: headerCell.setText(activity.getString(R.string.pvc7));break;
				case Calendar.SUNDAY: headerCell.setText(activity.getString(R.string.pvc1));break;
			}
			
			date.add(Calendar.DATE, 1);

			mainRow.addView(headerCell, cellParams);
		}			

		mainTl.addView(mainRow, mainTableLayoutParams);
		
		// The row count decides whether spacer rows are added before and after the days.
		int week	= countWeeks();

		if (week < 6)
			addTrailingWeekRow(week, mainTl, mainTableLayoutParams, cellParams, halfCellParams, cellPadding);

		// The header loop moved date forward, so it is reset to the 1st before laying out days.
		date.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		date.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		date.set(Calendar.DATE, 1);
		date.set(Calendar.HOUR_OF_DAY, 1);

		// Steps back to the Monday on or before the 1st, so when the 1st is not a Monday the first
		// row begins with cells from the previous month.
		while (date.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			date.add(Calendar.DATE, -1);
		
		int beforeMonth					= 1;
		
        for (int i = 0; i < 52; i++)
		{			
			if (date.get(Calendar.DAY_OF_WEEK) == firstWeekday)
				beforeMonth = 0;
			
			// Every seventh cell closes the current row and starts a new one. At i = 0 mainRow
			// still points at the header row, which was already added, so the i > 0 check keeps it
			// from being added twice.
			if (i % 7 == 0)
			{
				if (i > 0)
					mainTl.addView(mainRow, mainTableLayoutParams);

				mainRow 	= new TableRow(getApplicationContext());
				mainRow.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
			}

			// Cells before the 1st keep beforeMonth == 1. They get no text, a transparent background and
			// no listener, but they hold the weekday column.
			final DayCellView dayCell 	= new DayCellView(getApplicationContext(), date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));

            ThemeUtils.applyTextStyle(this.activity, dayCell, R.style.DeviceStyle);
			
			dayCell.setPadding(0, 0, 0, 0);

			if (beforeMonth == 0)
			{
				dayCell.setTextColor(Color.WHITE);

				// isToday compares against the values captured before date was moved. isFromDate
				// compares against the passed-in date, whose month is 0-based as in Calendar.
				final boolean isToday = todayYear == date.get(Calendar.YEAR) && todayMonth == date.get(Calendar.MONTH) && todayDay == date.get(Calendar.DATE);
				final boolean isFromDate = fromYear == date.get(Calendar.YEAR) && fromMonth == date.get(Calendar.MONTH) && fromDay == date.get(Calendar.DATE);

				// Weekend and weekday cells differ only in background attributes. Both use the
				// today attributes and bold text for the current date.
				if (isWeekend(date.get(Calendar.DAY_OF_WEEK)))
				{
					dayCell.setBackgroundResource(ThemeUtils.resolveResourceId(activity, isToday ? R.attr.dpcweekenddaytoday : R.attr.dpcweekenddaybg));
					dayCell.setTextColor(ThemeUtils.resolveColor(activity, isToday ? R.attr.dpcdaytextdaytoday : R.attr.dpcmaindaytextcol));
					if (isToday)
						dayCell.setTypeface(null, Typeface.BOLD);
				}
				
				else
				{
					dayCell.setBackgroundResource(ThemeUtils.resolveResourceId(activity, isToday ? R.attr.dpcdaytoday : R.attr.dpcdaybg));
					dayCell.setTextColor(ThemeUtils.resolveColor(activity, isToday ? R.attr.dpcdaytextdaytoday : R.attr.dpcmaindaytextcol));
					if (isToday)
						dayCell.setTypeface(null, Typeface.BOLD);
				}

				// The from date overrides the text colour and weight but keeps the today
				// background when it is also today.
				if (isFromDate)
				{
					dayCell.setTextColor(ThemeUtils.resolveColor(activity, R.attr.dpcdaytextdayfrom));
					dayCell.setTypeface(null, Typeface.BOLD);
					if (!isToday)
						dayCell.setBackgroundResource(ThemeUtils.resolveResourceId(activity, isWeekend(date.get(Calendar.DAY_OF_WEEK)) ? R.attr.dpcweekenddayfrom : R.attr.dpcdayfrom));
				}

				// Only cells of the displayed month get a listener.
				dayCell.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						final Intent output 		= new Intent();
						
						// The caller's svi value is sent back unchanged, or -1 when it was not
						// passed.
						output.putExtra("svi", getIntent().getIntExtra("svi", -1));
						
						final DayCellView cell = (DayCellView)v;
						
						// The date is taken from the tapped cell, because the loop's date has
						// moved on by the time of the click.
						output.putExtra("y", cell.year);
						output.putExtra("m", cell.month);
						output.putExtra("d", cell.day);
						
						// The original date is returned exactly as received, including -1 or 0 for
						// any part that was never set.
						output.putExtra("fy", fromYear);
						output.putExtra("fm", fromMonth);
						output.putExtra("fd", fromDay);
						
						setResult(RESULT_OK, output);
						
						closeActivity();
					}
					
				});
			}
			else
				dayCell.setBackgroundColor(0x112233);
			
			dayCell.setGravity(Gravity.CENTER);
			
			if (beforeMonth == 0)
				dayCell.setText("" + date.get(Calendar.DATE));
			
			mainRow.addView(dayCell, cellParams);

			// The month is read before the step so the comparison detects the move into the next
			// month. The break follows the last day, before its row is added.
			final int month 	= date.get(Calendar.MONTH);
			date.add(Calendar.DATE, 1);

			if (beforeMonth == 0 && date.get(Calendar.MONTH) != month)
				break;
		}
		
		// Adds the last row, which the loop adds only when it starts a new row.
		mainTl.addView(mainRow, mainTableLayoutParams);
		
		if (week < 6)
			addTrailingWeekRow(week, mainTl, mainTableLayoutParams, cellParams, halfCellParams, cellPadding);
				
		mainTl.refreshDrawableState();
	}
		
	/**
	 * Maps Calendar's weekday to the stored numbering by treating Sunday as 8 and subtracting 1:
	 * Monday (2) becomes 1, Saturday (7) becomes 6 and Sunday becomes 7. An empty setting means no
	 * weekend days. An entry that is not a plain integer makes Integer.parseInt throw.
	 */
	private boolean isWeekend(final int weekDay)
	{
		if (weekendDays.length() == 0)
			return false;
		
		final String[] weekEndEntries = weekendDays.split(",");
		boolean found				= false;
		final int storedDay 				= weekDay == Calendar.SUNDAY ? 8 : weekDay;
		
		for (final String weekendEntry : weekEndEntries)
		{
			if (Integer.parseInt(weekendEntry) == storedDay - 1)
			{
				found			= true;
				break;
			}
		}
		
		return found;
	}

	@Override
    protected void onDestroy() {
	    super.onDestroy();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Builds the grid on every start, after onCreate has set calendar, so returning to the
		// activity redraws the month held in calendar.
		buildCalendar();
		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{		
	    super.onCreate(savedInstanceState);
		
        // The theme is applied and the colours resolved before setContentView, so the layout and
        // the first grid both use them.
        ThemeUtils.applyTheme(activity);
	    
        dayTextColor = ThemeUtils.resolveColor(activity, R.attr.dpcmaindaytextcol);
        holidayTextColor = ThemeUtils.resolveColor(activity, R.attr.dpcweekendtext);

	    // requestWindowFeature has to come before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE );
	    setContentView(R.layout.datepickerlayout);

	    // Without an svi extra, or with svi -1, the title, weekend setting and button listeners
	    // are never set, and onStart shows the current month.
	    if (getIntent().hasExtra("svi"))
	    {
	    	if (getIntent().getIntExtra("svi", -1) == -1)
	    		return;
 	    	
	    	Intent input = getIntent();
	    	fromYear = input.getIntExtra("y", -1);
	    	fromMonth = input.getIntExtra("m", -1);
	    	fromDay = input.getIntExtra("d", -1);
			
			if (fromYear != -1 && fromMonth != -1 && fromDay != -1)
			{
				// The time is fixed at 01:00:00 before the date fields are set from the extras.
				// The month uses Calendar's 0-based numbering.
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 1);

				calendar.set(Calendar.YEAR, fromYear);
				calendar.set(Calendar.MONTH, fromMonth);
				calendar.set(Calendar.DATE, fromDay);
			}

	    	// Replaces the default weekend list with the stored setting read under the key in
	    	// R.string.sov.
	    	weekendDays =  DatabaseInitializer.getValue(this.activity, activity.getString(R.string.sov));
	    	((TextView) findViewById(R.id.devMonthTitle)).setText(DateFormatter.getMonthName(calendar) + " " + calendar.get(Calendar.YEAR));

	    	findViewById(R.id.devBack).setOnClickListener(new View.OnClickListener() 
	        {
			
				@Override
				public void onClick(View v) 
				{
					shiftMonth(v);				
				}
			});
	        
	    	findViewById(R.id.devNext).setOnClickListener(new View.OnClickListener() 
	        {
			
				@Override
				public void onClick(View v) 
				{
					shiftMonth(v);				
				}
			});
	    	
	    	// Returns today's date whatever month is shown.
	    	findViewById(R.id.devToday).setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					Calendar cal = Calendar.getInstance();
					
					Intent output 		= new Intent();

					output.putExtra("svi", getIntent().getIntExtra("svi", -1));
					
					output.putExtra("y", cal.get(Calendar.YEAR));
					output.putExtra("m", cal.get(Calendar.MONTH));
					output.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
					
					output.putExtra("fy", fromYear);
					output.putExtra("fm", fromMonth);
					output.putExtra("fd", fromDay);
					
					setResult(RESULT_OK, output);
					
					closeActivity();
				}
			});
	    }
	}

		
	/**
	 * Closes the picker activity.
	 */
	private void closeActivity()
	{
		// Both callers set the result before this is reached.
		activity.finish();
	}
}
