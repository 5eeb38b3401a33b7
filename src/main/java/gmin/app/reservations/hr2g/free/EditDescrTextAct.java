/*
 * Edits two text columns of one database row and writes them back when the user saves. onCreate
 * takes the row id, type name, two column names and the title from the intent extras and opens
 * dbHelper. When the type matches R.string.filu, onStart loads the row through ReservationDb and
 * puts the first column into rlDDTT and the second into mtDTT. Toolbar buttons append a separator
 * or a local date-and-time stamp, the save button calls saveEntry and the cancel button just
 * finishes. dbHelper is closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.reservations.cache.ActivityBanner;
import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.ThemeUtils;

import java.text.DateFormat;
import java.util.Date;

public class EditDescrTextAct extends ComponentActivity 
{

	private DatabaseHelper dbHelper;
	/**
	 * Set to -1 when no "rid" extra is given, which turns off both loading and saving.
	 */
	private long rowId;
	private String entryType;
	ComponentActivity activity = EditDescrTextAct.this;
	/**
	 * Column names from the "dcn1" and "dcn2" extras. The first is shown in rlDDTT and the second
	 * in mtDTT.
	 */
	private String field1Column;
	private String field2Column;

	private ActivityBanner banner;
	
	/**
	 * Writes only when a row id was given and the type matches R.string.filu. Both fields are
	 * trimmed. A write returns RESULT_OK; without a row id the result is RESULT_CANCELED.
	 */
	private void saveEntry(final View v)
	{
		final Intent output	 								= new Intent();
		

		if (rowId > -1)
		{			
			final ContentValues cv							= new ContentValues();
			cv.put(field1Column, ((EditText)findViewById(R.id.rlDDTT)).getText().toString().trim());
			cv.put(field2Column, ((EditText)findViewById(R.id.mtDTT)).getText().toString().trim());			
			// With a row id but a different type, nothing is written and setResult is never
			// called, so the caller gets the default RESULT_CANCELED.
			if (entryType.equals(getResources().getString(R.string.filu)))
			{
				ReservationDb.updateById(rowId, cv, activity, dbHelper);
				setResult(RESULT_OK, output);
			}
		}
		
		else
		{
			setResult(RESULT_CANCELED, output);			
		}

		finish();		
	}
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        
        ThemeUtils.applyViewTheme(activity, R.id.status_banner);	        
	}
	
	@Override
	protected void onDestroy() 
	{
		// Closes the helper opened in onCreate.
		if  (dbHelper != null)
			dbHelper.close();
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Loads the selected text entry into the UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so each time the screen returns both fields are reloaded from the
		// database. A row that loads as null leaves the fields as they are.
		if (rowId > -1)
		{
			ContentValues cv = null;
			if (entryType.equals(getResources().getString(R.string.filu)))
				cv = ReservationDb.loadById(rowId, activity, dbHelper);

			if (cv != null)
			{
				((EditText)findViewById(R.id.rlDDTT)).setText(cv.getAsString(field1Column));
				((EditText)findViewById(R.id.mtDTT)).setText(cv.getAsString(field2Column));				
			}
		}		
	}

	/**
	 * Initializes the notes editor and its quick toolbar actions.
	 */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);

	    ThemeUtils.applyTheme(activity);
	    
	    // requestWindowFeature has to come before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE );
	    setContentView(R.layout.eddtt_layout);

	    ThemeUtils.applyViewTheme(activity, R.id.status_banner);	        

	    ((TextView)findViewById(R.id.devName)).setText(getIntent().getStringExtra("tl"));
	    
	    dbHelper 			= new DatabaseHelper(getApplicationContext());
	    rowId 			= getIntent().getLongExtra("rid", -1);
	    entryType		= getIntent().getStringExtra("tn");
	    field1Column	= getIntent().getStringExtra("dcn1");
	    field2Column	= getIntent().getStringExtra("dcn2");
	    
	    ((ImageView) findViewById(R.id.ddttb1)).setOnClickListener(new View.OnClickListener() { 

            // Each toolbar button appends to the end of its field, not at the cursor. This one
            // adds a dashed separator line to the second field.
            @Override
            public void onClick(View v) {

            	((EditText) findViewById(R.id.mtDTT)).append("\n------\n");

            	
            }
        });

        ((ImageView) findViewById(R.id.ddttb2)).setOnClickListener(new View.OnClickListener() { 

            @Override
            public void onClick(View v) 
            {
        		// The date and time formats follow the device's locale and 12/24-hour setting. The
        		// stamp is wrapped in asterisks and goes into the first field.
        		DateFormat dateFormat	= android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
        		DateFormat timeFormat	= android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());            	
            	((EditText) findViewById(R.id.rlDDTT)).append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");            	
            }
        });

        ((ImageView) findViewById(R.id.ddttb0)).setOnClickListener(new View.OnClickListener() { 

            @Override
            public void onClick(View v) 
            {
        		// Same stamp as ddttb2, but added to the second field.
        		DateFormat dateFormat	= android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
        		DateFormat timeFormat	= android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());            	
        		((EditText) findViewById(R.id.mtDTT)).append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");            	
            }
        });

	    
	    ((ImageButton)findViewById(R.id.devSaveIt)).setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

		    	saveEntry(v);

		    }
	    });
	    ((ImageButton)findViewById(R.id.devCancelIt)).setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

		    	finish();

		    }
	    });
	    	    
	    banner	= new ActivityBanner();
	    banner.show(activity);
	}
}
