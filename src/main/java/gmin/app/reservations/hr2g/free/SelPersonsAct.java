/*
 * Lists customers who have a usable phone number or e-mail address and returns the ticked ones.
 * onCreate reads first name, name and the chosen address column, sorted by name and then first
 * name. It fills two lists in step: the bare addresses and the labels that are shown. On OK, the
 * handler reads the checked positions and uses them to index the address list. The database field
 * and the cancel button come from PickerActivity.
 */
package gmin.app.reservations.hr2g.free;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.reservations.cache.DatabaseHelper;

import java.util.ArrayList;

/**
 * Multiple choice of customers for sharing. "ct" 1 offers customers with a phone number, 2
 * customers with an e-mail address. OK returns the chosen numbers or addresses comma-separated
 * as "iss", and "svi" echoed.
 */
public class SelPersonsAct extends PickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customers_list);
        database = new DatabaseHelper(getApplicationContext());
        final Intent extras = getIntent();
        // Any "ct" other than 2 picks the phone column, and so does a missing extra, which reads
        // as 1.
        String addressColumn = getString(extras.getIntExtra("ct", 1) == 2 ? R.string.db_column_customer_email : R.string.db_column_customer_phone);

        // Addresses shorter than 4 characters count as absent.
        final ArrayList<String> addresses = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        String firstNameColumn = getString(R.string.db_column_customer_first_name);
        String nameColumn = getString(R.string.db_column_customer_name);
        // The projection order fixes the cursor indexes used below: 0 is the first name, 1 the
        // name and 2 the address.
        Cursor cursor = database.getReadableDatabase().query(getString(R.string.db_table_customers),
                new String[]{firstNameColumn, nameColumn, addressColumn}, null, null, null, null, nameColumn + ", " + firstNameColumn);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String address = cursor.getString(2);
                // The length test runs on the trimmed value, so " 12 " becomes "12" and is
                // skipped.
                if (address == null || address.trim().length() < 4)
                    continue;
                // Both lists grow together or not at all, so list row i always matches
                // addresses.get(i), which the OK handler relies on.
                addresses.add(address.trim());
                labels.add(cursor.getString(0) + " " + cursor.getString(1) + "\n" + address.trim());
            }
            cursor.close();
        }

        final ListView list = findViewById(R.id.cl_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));

        findViewById(R.id.cl_ok).setVisibility(View.VISIBLE);
        findViewById(R.id.cl_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked rows are joined in list order: ticking rows 0 and 2 of "a", "b", "c"
                // gives "a,c". With nothing ticked an empty string is still returned with
                // RESULT_OK.
                String chosen = "";
                for (int i = 0; i < addresses.size(); i++) {
                    if (list.isItemChecked(i))
                        chosen = chosen.isEmpty() ? addresses.get(i) : chosen + "," + addresses.get(i);
                }
                Intent result = new Intent();
                result.putExtra("iss", chosen);
                // The caller gets -1 back when it sent no "svi".
                result.putExtra("svi", extras.getIntExtra("svi", -1));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setCancelButton(R.id.cl_cancel);
    }
}
