/*
 * Shows the admin log as one text block built by LogFormatter from the settings and the log store.
 * The text is rebuilt on every onStart, so returning to the screen shows new entries. The log
 * store opened in onCreate is closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.LogFormatter;
import app.reservations.cache.DatabaseInitializer;

public class LogViewActivity extends Activity
{
    private DatabaseInitializer settings = null;
    private DatabaseHelper logStore = null;
    Activity activity = this;
    long lastId=-1;

    /**
     * Rebuilds the full log text, then scrolls to the end of the text. The scroll is posted to the
     * scroll view, so it runs after the text is laid out, on the first start too.
     */
    private void refreshLog(){
        ((TextView)findViewById(R.id.txtmain)).setText(activity.getString(R.string.admlog));
       ((TextView) findViewById(R.id.txtText)).setText(LogFormatter.format(activity, settings, logStore));
        findViewById(R.id.txtText).invalidate();
        findViewById(R.id.svLog).post(new Runnable() {
            @Override
            public void run() {
                ((ScrollView) findViewById(R.id.svLog)).scrollTo(0, findViewById(R.id.txtText).getBottom());
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.logview);

        settings = new DatabaseInitializer(activity);
        // Opened once per activity instance; refreshLog reads through it on each start, and
        // onDestroy closes it.
        logStore = new DatabaseHelper(getApplicationContext());
        Button btnClose = (Button) findViewById(R.id.btnBack);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        // onStart runs after onCreate and again each time the screen returns to view, so the log
        // text is rebuilt every time.
        refreshLog();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // logStore stays null only if onCreate did not reach the point where it is assigned.
        if (logStore != null)
        {
            logStore.close();
        }
    }
}
