/*
 * Immutable holder of one service line of a reservation, with id, people count and price fixed at
 * construction.
 */
package items;

/**
 * One service item of a reservation: the service id, the number of people and a price that
 * replaces the service's own price unless it is -1.
 */
public class ItemEntry {
    private final long id;
    private final int people;
    private final double price;

    public ItemEntry(long id, int people, double price) {
        this.id = id;
        this.people = people;
        this.price = price;
    }

    public long getId() {
        return id;
    }

    /**
     * -1 stands for no override, so a caller has to check for it before treating the value as a
     * price.
     */
    public double getPrice() {
        return price;
    }
}
