package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.view.View;

import app.reservations.cache.DatabaseHelper;

/**
 * A screen that picks or edits something for the screen that started it: its cancel button
 * answers RESULT_CANCELED, and the database helper it opens is closed with it.
 */
public abstract class PickerActivity extends Activity {
    protected DatabaseHelper database;

    protected void setCancelButton(int viewId) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null)
            database.close();
    }
}
