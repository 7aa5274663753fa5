/*
 * Holds one list item's name, its amount and whether its row's checkbox is checked.
 */
package biz.syriro.foodcourtcc;

public class CashItemSelectField {
    String name;
    float amount;
    boolean box;

    CashItemSelectField(String pname, float pamount, boolean pbox) {
        name = pname;
        amount = pamount;
        box = pbox;
    }

}
