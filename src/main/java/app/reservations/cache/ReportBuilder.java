/*
 * Builds report rows for the items encoded in a string: one row per item that has a stored
 * summary, then a closing total row. For each parsed item SummaryBuilder.summarize supplies the
 * duration, amount and name values, and the item's own price wins over the summary's unless it is
 * -1.0. The currency label is the first token of a stored setting.
 */
package app.reservations.cache;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.hr2g.free.ReservationDb;

import items.ItemEntry;

import java.util.ArrayList;

public class ReportBuilder {
    /**
     * Fixed name given to the total row that buildReport appends.
     */
    public final String totalName = "S00R00U00N";

    private void validateEntries(ArrayList<ReportEntry> reportEntries) {
        for (ReportEntry reportEntry : reportEntries) {
        }
    }

    public ArrayList<ReportEntry> buildReport(Context context, DatabaseHelper databaseHelper, String itemsString) {
        ArrayList<ReportEntry> entries = new ArrayList<>();
        // trim runs before the split so a leading space cannot yield an empty first token; "EUR,
        // X" keeps only "EUR", giving a suffix of " EUR".
        String[] currencyTokens = DatabaseInitializer.getValue(context, context.getString(2131689578)).trim().split("[,\\ ]");
        String currencySuffix = " " + currencyTokens[0];
        int totalMinutes = 0;
        double totalAmount = 0.0d;
        boolean hasEntries = false;
        for (ItemEntry item : (ArrayList<ItemEntry>) ReservationDb.parseItems(itemsString)) {
            ContentValues summary = SummaryBuilder.summarize(item.getId(), context, databaseHelper);
            if (summary != null && summary.size() > 0) {
                // A price of -1.0 means the item has none of its own, so the summary's stored
                // amount is used.
                double amount = item.getPrice() != -1.0 ? item.getPrice() : summary.getAsDouble(context.getString(2131689890)).doubleValue();
                totalAmount += amount;
                totalMinutes += summary.getAsInteger(context.getString(2131689885)).intValue();
                StringBuilder itemText = new StringBuilder();
                itemText.append(DateFormatter.formatDuration(context, summary.getAsInteger(context.getString(2131689885))));
                itemText.append(" / ");
                itemText.append(amount);
                itemText.append(" ");
                itemText.append(currencySuffix);
                entries.add(new ReportEntry(summary.getAsString(context.getString(2131689888)), itemText.toString(), 0.0d, item.getId(), 1));
                hasEntries = true;
            }
        }
        // Closing entry with the summed time and amount
        if (hasEntries) {
            StringBuilder totalText = new StringBuilder();
            totalText.append(DateFormatter.formatDuration(context, totalMinutes));
            totalText.append(" / ");
            // Whole totals print with no decimals and others with two: 45.0 becomes "45" and 45.5
            // becomes "45.50".
            totalText.append(String.format(totalAmount % 1.0d != 0.0d ? "%.2f" : "%.0f", Double.valueOf(totalAmount)));
            totalText.append(currencySuffix);
            // The total row carries the summed amount and reservation id -1, while item rows carry
            // 0.0, so consumers can tell them apart.
            entries.add(new ReportEntry("S00R00U00N", totalText.toString(), totalAmount, -1L, 1));
        }
        validateEntries(entries);
        return entries;
    }
}
