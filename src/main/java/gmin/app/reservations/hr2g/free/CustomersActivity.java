package gmin.app.reservations.hr2g.free;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.reservations.cache.DatabaseHelper;

import java.util.ArrayList;

/**
 * Lists the customers as "first last". With "ppm" (pick mode) a tap returns that customer's id
 * as "pid" with RESULT_OK.
 */
public class CustomersActivity extends PickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customers_list);
        database = new DatabaseHelper(getApplicationContext());
        final boolean pickMode = getIntent().getBooleanExtra("ppm", false);

        final ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        String firstNameColumn = getString(R.string.db_column_customer_first_name);
        String nameColumn = getString(R.string.db_column_customer_name);
        Cursor cursor = database.getReadableDatabase().query(getString(R.string.db_table_customers),
                new String[]{"_id", firstNameColumn, nameColumn}, null, null, null, null, nameColumn + ", " + firstNameColumn);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                names.add(cursor.getString(1) + " " + cursor.getString(2));
            }
            cursor.close();
        }

        ListView list = findViewById(R.id.cl_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!pickMode)
                    return;
                Intent result = new Intent();
                result.putExtra("pid", ids.get(position).longValue());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setCancelButton(R.id.cl_cancel);
    }
}
