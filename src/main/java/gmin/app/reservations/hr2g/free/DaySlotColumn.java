package gmin.app.reservations.hr2g.free;

import java.util.ArrayList;

/** Occupancy of one time slot of a day: which sub columns are taken and the next new one. */
class DaySlotColumn {

    int entryCount;
    int nextColumn;
    int editTextSelectionCount;
    ArrayList<Integer> occupied;
}
