/*
 * Shows the attached storage volumes and the size of the map tile cache, and lets the user clear
 * that cache through ClearMapCacheService. onCreate sets cachePath to the base path plus a "tiles"
 * folder, shows free-space details, wires the delete button and registers progressReceiver for the
 * package's ".dc" local broadcasts. onStart refills the storage table and starts the service with
 * action "AGS" and the cache path. The delete button starts it with "AER", and onDestroy starts it
 * with "AST". The receiver turns the extras of each broadcast into status text, posted through
 * handler.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.reservations.cache.ThemeUtils;
import storage.StorageInfoProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class DiskSpaceInfoAct extends Activity 
{
	
	Activity activity 	= DiskSpaceInfoAct.this;
	/**
	 * Created in onCreate on the main thread, and the receiver posts every view update through it.
	 */
	Handler handler		= null;
	/**
	 * Tile folder passed to the service as the "FD" extra. It stays empty until onCreate sets it.
	 */
	String cachePath 	= "";
	/**
	 * Total from the last "ci" broadcast, used as the base for the percentage shown on each "dc"
	 * broadcast. A value of 0 means no total has arrived yet.
	 */
	long totalBytes		= 0L;
	
	private BroadcastReceiver progressReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, final Intent intent) 
		{			
			// The action is checked again here even though the filter registered in onCreate uses
			// the same action string.
			if (!intent.getAction().equals(getApplicationContext().getPackageName() + ".dc"))
				return;

			// "ds" carries the finished size text. This branch does not return, so the same intent
			// is still checked for the other extras below.
			if (intent.hasExtra("ds"))
			{
				final String sizeText = intent.getStringExtra("ds");
				
				handler.post(new Runnable()
				{

					@Override
					public void run() 
					{
						findViewById(R.id.devDelCMBtn).setEnabled(true);
					
						((TextView)findViewById(R.id.devCacheSizeStatus)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.idsltextcachestatusdone));
						((TextView)findViewById(R.id.devCacheSizeStatus)).setText(activity.getString(R.string.fldi16));
						((ProgressBar)findViewById(R.id.devProgress)).setVisibility(View.GONE);
		
						((TextView)findViewById(R.id.mcsv)).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.mcsv)).setText(sizeText);
					}
				});
			}

			
			// "ci" stores a new total and shows 0 %.
			if (intent.hasExtra("ci"))
			{
				totalBytes 		= intent.getLongExtra("ci", 0L);

				handler.post(new Runnable()
				{

					@Override
					public void run() 
					{
						((TextView)findViewById(R.id.devCacheSizeStatus)).setText("0 %");
					}
				});
				return;
			}
			
			if (intent.hasExtra("dc"))
			{
				// Progress that arrives before any total is dropped, which also keeps the division
				// below from dividing by zero.
				if (totalBytes == 0L)
					return;

				handler.post(new Runnable()
				{

					@Override
					public void run() 
					{

						// Progress is read when the runnable runs. A value of 0 is shown as 1 %,
						// and 1250 of a 5000-byte total shows 25 %.
						long currentBytes		= intent.getLongExtra("dc", -1L);
						
						if (currentBytes == 0L)
							currentBytes	= totalBytes / 100;
						
						((TextView)findViewById(R.id.devCacheSizeStatus)).setText((currentBytes * 100 / totalBytes) + " %");
					}
				});
				return;
			}

			// "df" re-enables the button and shows the size as "0 B" in a muted colour. Intents
			// carrying none of these extras are ignored.
			if (!intent.hasExtra("df"))
				return;
			
			handler.post(new Runnable()
			{
	
				@Override
				public void run() 
				{
					findViewById(R.id.devDelCMBtn).setEnabled(true);
					
					((TextView)findViewById(R.id.devCacheSizeStatus)).setTextColor(0xffcc9999);
					((TextView)findViewById(R.id.devCacheSizeStatus)).setText(activity.getString(R.string.fldi16));
					((ProgressBar)findViewById(R.id.devProgress)).setVisibility(View.GONE);
	
					((TextView)findViewById(R.id.mcsv)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.mcsv)).setText("0 B");
					((TextView)findViewById(R.id.mcsv)).invalidate();
				}
			});
		}
	};

	/**
	 * Displays the storage devices discovered on the device.
	 */
	private void populateStorageTable()
	{
		((TableLayout)findViewById(R.id.stpl)).removeAllViews();

		// Clearing first keeps repeated onStart calls from adding duplicate rows. Each map entry
		// becomes one row showing its key and value, both cast to CharSequence.
		for (final Map.Entry attachedStorageEntry : (Set<Map.Entry>) StoragePaths.getStorageList(activity).entrySet())
		{
			TableRow row 	= new TableRow(activity);

			TextView tv	= new TextView(activity);
			tv.setTextAppearance(activity, R.style.DeviceStyle);
			tv.setTextColor(ThemeUtils.resolveColor(activity ,R.attr.dpcmaindaytextcol));
			tv.setText((CharSequence) attachedStorageEntry.getKey());
			row.addView(tv);
			
			tv	= new TextView(activity);
			tv.setTextAppearance(activity, R.style.DeviceStyle);
			tv.setTextColor(ThemeUtils.resolveColor(activity ,R.attr.dpcmaindaytextcol));
			tv.setText((CharSequence) attachedStorageEntry.getValue());
			row.addView(tv);
			
			((TableLayout)findViewById(R.id.stpl)).addView(row);
		}

		((TableLayout)findViewById(R.id.stpl)).invalidate();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    protected void onDestroy() {

		// progressReceiver is assigned when the field is declared, so it is always unregistered
		// here. The service is then started with action "AST".
		if (progressReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);

		Intent stopService = new Intent(activity, ClearMapCacheService.class);
		stopService.setAction("AST");
		activity.startService(stopService);
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Runs on every start, so the table and the size display refresh each time the screen
		// returns. The size view stays hidden and the progress bar visible until a "ds" or "df"
		// broadcast arrives.
		populateStorageTable();
		
		((TextView)findViewById(R.id.mcsv)).setText("0 B");
		((TextView)findViewById(R.id.mcsv)).setVisibility(View.GONE);
		((ProgressBar)findViewById(R.id.devProgress)).setVisibility(View.VISIBLE);
		Intent startService = new Intent(activity, ClearMapCacheService.class);
		startService.setAction("AGS");
		startService.putExtra("FD", cachePath);
		activity.startService(startService);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{		
	    super.onCreate(savedInstanceState);

	    ThemeUtils.applyTheme(activity);
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE );
	    setContentView(R.layout.diskspaceinfo_layout);
	    handler	= new Handler();

	    cachePath	= StoragePaths.getBasePath(activity);
	    // With no base path the method returns here, so the delete button is not wired and the
	    // receiver is not registered. onStart still starts the service with this value.
	    if (cachePath == null || cachePath.isEmpty())
	    	return;

	    // Adds the tiles folder only once, so a base path that already ends in the separator plus
	    // "tiles" is kept unchanged.
	    if (!cachePath.endsWith(File.separator + "tiles"))
	    	cachePath = cachePath + File.separator + "tiles";
	    
	    final StorageInfoProvider.StorageInfo storageInfo 	= new StorageInfoProvider().getStorageInfo(activity, cachePath);
	    	    
        ((TextView)findViewById(R.id.dfs)).setText("(" + " " + storageInfo.getSummary() + " )\n" + storageInfo.getDetails());
	    
	    activity.findViewById(R.id.devDelCMBtn).setOnClickListener(new View.OnClickListener() {

	    	@Override
			public void onClick(View v) {
				// The button stays disabled until a "ds" or "df" broadcast enables it again.
				findViewById(R.id.devDelCMBtn).setEnabled(false);
				((TextView)findViewById(R.id.devCacheSizeStatus)).setTextColor(0xffc0c0c0);
				((TextView)findViewById(R.id.mcsv)).setVisibility(View.GONE);
				((ProgressBar)findViewById(R.id.devProgress)).setVisibility(View.VISIBLE);
				Intent clearService = new Intent(activity, ClearMapCacheService.class);
				clearService.setAction("AER");
				clearService.putExtra("FD", cachePath);
				activity.startService(clearService);
			}
		});
		
		// Registered last, after the early return, so it is active only when a cache path exists.
		// onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dc"));
	}
}
