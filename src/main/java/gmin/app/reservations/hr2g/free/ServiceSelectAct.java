/*
 * Parses the incoming item list into a map keyed by service id and shows every service that
 * ReportBuilder can describe. The services already in the map start ticked. On OK the list is
 * rebuilt from the ticked rows in list order, not in the order the items arrived. The map lets a
 * kept service carry its people count and price through unchanged. The database field and the
 * cancel button come from PickerActivity.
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
import app.reservations.cache.ReportBuilder;
import app.reservations.cache.ReportEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Chooses the services of an appointment. "svi" is the item list "serviceId:people[:price],...";
 * a kept service keeps its item as it was, a newly ticked one is added as "id:1". OK returns the
 * new list as "svi".
 */
public class ServiceSelectAct extends PickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customers_list);
        database = new DatabaseHelper(getApplicationContext());

        String items = getIntent().getStringExtra("svi");
        final LinkedHashMap<Long, String> chosenItems = new LinkedHashMap<>();
        if (items != null) {
            for (String item : items.split(",")) {
                try {
                    // The key is the text before the first colon, so "7:2:15" maps 7 to "7:2:15".
                    // An item whose id is not a number is dropped silently. A repeated id keeps
                    // its first position but takes the later item's text.
                    chosenItems.put(Long.parseLong(item.split(":")[0].trim()), item.trim());
                } catch (Exception e) {
                }
            }
        }

        // Each row shows the service name and its "duration / price" line as the report gives them.
        final ArrayList<Long> serviceIds = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ReportBuilder reportBuilder = new ReportBuilder();
        Cursor cursor = database.getReadableDatabase().query(getString(R.string.SLOT_CATEGORY_TABLE_NAME), new String[]{"_id"}, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long serviceId = cursor.getLong(0);
                // Each service is probed as a one-person item. A service with an empty report is
                // left out of the list, so an incoming item for such a service cannot be ticked
                // and is lost on OK.
                ArrayList<ReportEntry> report = reportBuilder.buildReport(this, database, serviceId + ":1");
                if (report.isEmpty())
                    continue;
                // serviceIds and labels grow together, so list row i is service serviceIds.get(i).
                serviceIds.add(serviceId);
                labels.add(report.get(0).getName() + "\n" + report.get(0).getDescription());
            }
            cursor.close();
        }

        final ListView list = findViewById(R.id.cl_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // Ticks are set after the adapter is attached, using the same row indexes as serviceIds.
        for (int i = 0; i < serviceIds.size(); i++)
            list.setItemChecked(i, chosenItems.containsKey(serviceIds.get(i)));

        findViewById(R.id.cl_ok).setVisibility(View.VISIBLE);
        findViewById(R.id.cl_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = "";
                for (int i = 0; i < serviceIds.size(); i++) {
                    if (!list.isItemChecked(i))
                        continue;
                    // An incoming "7:3:20" that stays ticked comes back as "7:3:20". A newly
                    // ticked service 9 comes back as "9:1".
                    String item = chosenItems.containsKey(serviceIds.get(i)) ? chosenItems.get(serviceIds.get(i)) : serviceIds.get(i) + ":1";
                    result = result.isEmpty() ? item : result + "," + item;
                }
                Intent data = new Intent();
                data.putExtra("svi", result);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setCancelButton(R.id.cl_cancel);
    }
}
