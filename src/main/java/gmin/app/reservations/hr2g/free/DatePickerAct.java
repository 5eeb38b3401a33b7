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

/**
 * Month-grid date picker. Picking a day, or the Today button, returns RESULT_OK with "y", "m" and
 * "d" for the chosen date, "fy", "fm" and "fd" for the preselected date, and "svi" copied from the
 * launching intent.
 */
public class DatePickerAct extends Activity 
{
	
	Activity activity = DatePickerAct.this;

	Calendar calendar 			= Calendar.getInstance();
	/**
	 * isWeekend reads entries as Monday=1 … Sunday=7. This default marks every day as weekend
	 * until onCreate loads the stored setting.
	 */
	String weekendDays			= "1,2,3,4,5,6,7";
	int fromYear, fromMonth; 
	/**
	 * -1 can never equal a day of month, so no cell gets the "from" styling until onCreate reads a
	 * date from the intent.
	 */
	int fromDay					= -1;
	
	
	/**
	 * Static, so these are shared by all instances. onCreate overwrites them from the current
	 * theme.
	 */
	static int dayTextColor = 0xffffffff;
	static int holidayTextColor = 0xffff5555;

	
	/**
	 * Adds an empty spacer row to pad the calendar when needed.
	 */
	private void addTrailingWeekRow(final int week, final TableLayout mainTl, final TableLayout.LayoutParams mainLlp, final TableRow.LayoutParams rowLlp, final TableRow.LayoutParams weekLlp, final int pad)
	{
		// Called once before and once after the week rows so a short month keeps the height of six
		// rows. With 4 weeks, two full-height rows give 4 + 2 = 6. With 5 weeks, two half-height
		// rows give 5 + 1 = 6.
		if (week < 6)
		{
			final TableRow row1 		= new TableRow(getApplicationContext());
			row1.setPadding(pad, pad, pad, pad);

			// Placeholder cell with no text and no click listener. The date it is given is never
			// shown.
			final DayCellView itemVal1 = new DayCellView(getApplicationContext(), 1, 1, 1);

            ThemeUtils.applyTextStyle(activity, itemVal1, R.style.DeviceStyle);

            // The alpha byte of this value is zero, so the cell draws transparent.
            itemVal1.setBackgroundColor(0x112233);
			
			itemVal1.setPadding(0, 0, 0, 0);

			if (week == 4)
				row1.addView(itemVal1, rowLlp);
			else
				row1.addView(itemVal1, weekLlp);
			
			mainTl.addView(row1, mainLlp);			
		}

	}
	
	/**
	 * Changes the displayed month in the picker.
	 */
	private boolean shiftMonth(final View v)
	{
		// Any view other than devBack moves one month forward.
		final int m				= v.getId() == R.id.devBack ? -1 : 1;
		// Moves a copy first, so the shown month only changes when the result stays within
		// 1970–2100.
		final Calendar rt 		= Calendar.getInstance();
		rt.setTimeInMillis(calendar.getTimeInMillis());
		rt.add(Calendar.MONTH, m);
	
		if (rt.get(Calendar.YEAR) >= 1970 && rt.get(Calendar.YEAR) <= 2100)
		{
			calendar.add(Calendar.MONTH, m);

	        ((TextView) findViewById(R.id.devMonthTitle)).setText(DateFormatter.getMonthName(calendar) + " " + calendar.get(Calendar.YEAR));
	        
	        buildCalendar();
		}

		// Always returns false. Callers ignore the result.
		return false;
	}
	
	/**
	 * Counts how many week rows are needed for the displayed month.
	 */
	private int countWeeks()
	{
		// Counts the Monday-started rows from the Monday on or before the 1st through the last day
		// of the month. For example, a 28-day month starting on a Monday gives 4 rows.
		// buildCalendar walks the same dates in the same way, so the two counts must stay in step.
		final Calendar cal 		= Calendar.getInstance();
		
		cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		
		int week 				= 1;
		// mon stays 1 until the walk reaches the weekday of the 1st, which is the 1st itself. That
		// keeps the step from the previous month into this one from ending the loop.
		int day					= cal.get(Calendar.DAY_OF_WEEK);
		int mon					= 1;
	
		// always MONDAY
		while (cal.get(Calendar.DAY_OF_WEEK) != 2)
			cal.add(Calendar.DATE, -1);
		
		// At most 6 days back plus 31 days is 37 steps, so the break always fires before the 52
		// limit.
		for (int i = 0; i < 52; i++)
		{			
			if (cal.get(Calendar.DAY_OF_WEEK) == day)
				mon = 0;
			
			if (i % 7 == 0 && i > 0)
				week++;
		
			final int t 	= cal.get(Calendar.MONTH);
			cal.add(Calendar.DATE, 1);

			if (mon == 0 && cal.get(Calendar.MONTH) != t)
				break;
		}
		
		return week;
	}
	
	/**
	 * Builds the calendar table for the current month.
	 */
	private void buildCalendar()
	{
		final int cellPadding	= getResources().getDimensionPixelSize(R.dimen.mcp);
		// Horizontal cell margin, 1.6 × padding. For example, 10 px padding gives a 16 px margin.
		final int res			= (int)(cellPadding * 1.6f);
		final TableLayout.LayoutParams mainTableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		mainTableLayoutParams.setMargins(0, 0, 0, 0);
		final TableRow.LayoutParams rowLp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		rowLp.setMargins(res, 0, res, 0);
		rowLp.height	= getResources().getDimensionPixelSize(R.dimen.mch);
		rowLp.width		= getResources().getDimensionPixelSize(R.dimen.mcd);
		final TableRow.LayoutParams rowLp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		rowLp1.setMargins(res, 0, res, 0);
		rowLp1.height	= (int)(getResources().getDimensionPixelSize(R.dimen.mch) * 0.5f);
		rowLp1.width	= getResources().getDimensionPixelSize(R.dimen.mcd);
		
		final TableLayout mainTl = (TableLayout)findViewById(R.id.tloop);
		mainTl.setPadding(getResources().getDimensionPixelSize(R.dimen.dev_dh), getResources().getDimensionPixelSize(R.dimen.dev_dh), getResources().getDimensionPixelSize(R.dimen.dev_dh), getResources().getDimensionPixelSize(R.dimen.dev_dh));
		
		// The table is rebuilt on every onStart and every month shift, so old rows must be cleared
		// first.
		mainTl.removeAllViews();
		
		// First read for today's date. The same instance is then moved to the displayed month.
		final Calendar pom		= Calendar.getInstance();
		final int today_year	= pom.get(Calendar.YEAR);
		final int today_month	= pom.get(Calendar.MONTH);
		final int today_day		= pom.get(Calendar.DATE);

		pom.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		pom.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		pom.set(Calendar.DATE, 1);
		pom.set(Calendar.HOUR_OF_DAY, 1);

		final int dateDay		= pom.get(Calendar.DAY_OF_WEEK);
		
		TableRow mainRow 		= new TableRow(getApplicationContext());

		// Only the order of weekdays matters here. The seven steps below always produce the
		// Monday…Sunday headers, whichever date this lands on.
		pom.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		
		for (int i = 0; i < 7; i++)
		{
			final TextView itemVal1 	= new TextView(getApplicationContext());

            ThemeUtils.applyTextStyle(this.activity, itemVal1, R.style.DeviceStyle);

            itemVal1.setContentDescription("dy" + i);
			
			itemVal1.setPadding(0, 0, 0, 0);
			
			// Calendar weekday 1 is Sunday, which gets the holiday colour.
			itemVal1.setTextColor(pom.get(Calendar.DAY_OF_WEEK) == 1 ? holidayTextColor : dayTextColor);

			itemVal1.setGravity(Gravity.CENTER);
			
			switch (pom.get(Calendar.DAY_OF_WEEK))
			{
				case Calendar.MONDAY: itemVal1.setText(activity.getString(R.string.pvc2));break;
				case Calendar.TUESDAY: itemVal1.setText(activity.getString(R.string.pvc3));break;
				case Calendar.WEDNESDAY: itemVal1.setText(activity.getString(R.string.pvc4));break;
				case Calendar.THURSDAY: itemVal1.setText(activity.getString(R.string.pvc5));break;
				case Calendar.FRIDAY: itemVal1.setText(activity.getString(R.string.pvc6));break;
				case Calendar.SATURDAY: itemVal1.setText(activity.getString(R.string.pvc7));break;
				case Calendar.SUNDAY: itemVal1.setText(activity.getString(R.string.pvc1));break;
			}
			
			pom.add(Calendar.DATE, 1);

			mainRow.addView(itemVal1, rowLp);
		}			

		mainTl.addView(mainRow, mainTableLayoutParams);
		
		int week	= countWeeks();

		if (week < 6)
			addTrailingWeekRow(week, mainTl, mainTableLayoutParams, rowLp, rowLp1, cellPadding);

		// The header loop moved pom forward, so it is reset to the 1st before laying out days.
		pom.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		pom.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		pom.set(Calendar.DATE, 1);
		pom.set(Calendar.HOUR_OF_DAY, 1);

		while (pom.get(Calendar.DAY_OF_WEEK) != 2)
			pom.add(Calendar.DATE, -1);
		
		int mon					= 1;
		
        for (int i = 0; i < 52; i++)
		{			
			if (pom.get(Calendar.DAY_OF_WEEK) == dateDay)
				mon = 0;
			
			// A new row starts every 7 cells. A finished row is only added when the next one
			// starts, so the last row is added after the loop.
			if (i % 7 == 0)
			{
				if (i > 0)
					mainTl.addView(mainRow, mainTableLayoutParams);

				mainRow 	= new TableRow(getApplicationContext());
				mainRow.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
			}

			// Cells before the 1st keep mon == 1. They get no text, a transparent background and
			// no listener, but they hold the weekday column.
			final DayCellView itemVal1 	= new DayCellView(getApplicationContext(), pom.get(Calendar.YEAR), pom.get(Calendar.MONTH), pom.get(Calendar.DATE));

            ThemeUtils.applyTextStyle(this.activity, itemVal1, R.style.DeviceStyle);
			
			itemVal1.setPadding(0, 0, 0, 0);

			if (mon == 0)
			{
				itemVal1.setTextColor(Color.WHITE);

				final boolean dtd = today_year == pom.get(Calendar.YEAR) && today_month == pom.get(Calendar.MONTH) && today_day == pom.get(Calendar.DATE);
				final boolean dfre = fromYear == pom.get(Calendar.YEAR) && fromMonth == pom.get(Calendar.MONTH) && fromDay == pom.get(Calendar.DATE);

				if (isWeekend(pom.get(Calendar.DAY_OF_WEEK)))
				{
					itemVal1.setBackgroundResource(ThemeUtils.resolveResourceId(activity, dtd ? R.attr.dpcweekenddaytoday : R.attr.dpcweekenddaybg));
					itemVal1.setTextColor(ThemeUtils.resolveColor(activity, dtd ? R.attr.dpcdaytextdaytoday : R.attr.dpcmaindaytextcol));
					if (dtd)
						itemVal1.setTypeface(null, Typeface.BOLD);
				}
				
				else
				{
					itemVal1.setBackgroundResource(ThemeUtils.resolveResourceId(activity, dtd ? R.attr.dpcdaytoday : R.attr.dpcdaybg));
					itemVal1.setTextColor(ThemeUtils.resolveColor(activity, dtd ? R.attr.dpcdaytextdaytoday : R.attr.dpcmaindaytextcol));
					if (dtd)
						itemVal1.setTypeface(null, Typeface.BOLD);
				}

				// Preselected-date styling wins over today's text colour. Today's background is
				// kept if both apply.
				if (dfre)
				{
					itemVal1.setTextColor(ThemeUtils.resolveColor(activity, R.attr.dpcdaytextdayfrom));
					itemVal1.setTypeface(null, Typeface.BOLD);
					if (!dtd)
						itemVal1.setBackgroundResource(ThemeUtils.resolveResourceId(activity, isWeekend(pom.get(Calendar.DAY_OF_WEEK)) ? R.attr.dpcweekenddayfrom : R.attr.dpcdayfrom));
				}

				itemVal1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						final Intent output 		= new Intent();
						
						// Copies "svi" back so the caller can tell which request this result
						// answers.
						output.putExtra("svi", getIntent().getIntExtra("svi", -1));
						
						final DayCellView cdv = (DayCellView)v;
						
						output.putExtra("y", cdv.year);
						output.putExtra("m", cdv.month);
						output.putExtra("d", cdv.day);
						
						output.putExtra("fy", fromYear);
						output.putExtra("fm", fromMonth);
						output.putExtra("fd", fromDay);
						
						setResult(RESULT_OK, output);
						
						closeActivity();
					}
					
				});
			}
			else
				itemVal1.setBackgroundColor(0x112233);
			
			itemVal1.setGravity(Gravity.CENTER);
			
			if (mon == 0)
				itemVal1.setText("" + pom.get(Calendar.DATE));
			
			mainRow.addView(itemVal1, rowLp);

			final int t 	= pom.get(Calendar.MONTH);
			pom.add(Calendar.DATE, 1);

			// Stops right after the last day of the month, so the final row may have fewer than 7
			// cells.
			if (mon == 0 && pom.get(Calendar.MONTH) != t)
				break;
		}
		
		mainTl.addView(mainRow, mainTableLayoutParams);
		
		if (week < 6)
			addTrailingWeekRow(week, mainTl, mainTableLayoutParams, rowLp, rowLp1, cellPadding);
				
		mainTl.refreshDrawableState();
	}
		
	/**
	 * Maps Calendar weekdays to the stored numbering. Entries must be integers or parseInt throws.
	 * An empty setting means no weekend days.
	 */
	private boolean isWeekend(final int weekDay)
	{
		if (weekendDays.length() == 0)
			return false;
		
		final String[] weekEndEntries = weekendDays.split(",");
		boolean found				= false;
		// Sunday 1 becomes 8 − 1 = 7, and Monday 2 becomes 1.
		final int wd 				= weekDay == 1 ? 8 : weekDay;
		
		for (final String weekendEntry : weekEndEntries)
		{
			if (Integer.parseInt(weekendEntry) == wd - 1)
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
		
		// Runs on every start, including when onCreate returned before wiring the buttons.
		buildCalendar();
		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{		
	    super.onCreate(savedInstanceState);
		
        ThemeUtils.applyTheme(activity);
	    
        dayTextColor = ThemeUtils.resolveColor(activity, R.attr.dpcmaindaytextcol);
        holidayTextColor = ThemeUtils.resolveColor(activity, R.attr.dpcweekendtext);

	    // Must come before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE );
	    setContentView(R.layout.datepickerlayout);

	    // With no "svi", or with -1, the grid still shows the current month, but navigation, Today
	    // and the month title are never set up.
	    if (getIntent().hasExtra("svi"))
	    {
	    	if (getIntent().getIntExtra("svi", -1) == -1)
	    		return;
 	    	
	    	Intent input = getIntent();
	    	fromYear = input.getIntExtra("y", -1);
	    	fromMonth = input.getIntExtra("m", -1);
	    	fromDay = input.getIntExtra("d", -1);
			
			// Only a complete date moves the picker. Otherwise it opens on the current month.
			if (fromYear != -1 && fromMonth != -1 && fromDay != -1)
			{
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 1);

				calendar.set(Calendar.YEAR, fromYear);
				calendar.set(Calendar.MONTH, fromMonth);
				calendar.set(Calendar.DATE, fromDay);
			}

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
	    	
	    	// Returns today's date straight away, without touching the grid.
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
		activity.finish();
	}
}
