/*
 * Three parallel lists: index i in names, phones and status describes the same recipient, so all
 * three must keep equal lengths.
 */
package contacts;

import java.util.ArrayList;

/**
 * Message recipients as parallel lists: names, phone numbers and a status text for each.
 */
public class NameList {
    public final ArrayList names;
    public final ArrayList phones;
    public final ArrayList status;

    public NameList(ArrayList names, ArrayList phones, ArrayList status) {
        this.names = names;
        this.phones = phones;
        this.status = status;
    }
}
