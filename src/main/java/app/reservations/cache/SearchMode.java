/*
 * Three values, each naming one field that a reservation search matches its query against.
 */
package app.reservations.cache;

/**
 * What ReservationDb.search matches: the group id, a member id or the title/notes text.
 */
public enum SearchMode {
    BY_GROUP,
    BY_USER,
    BY_TEXT
}
