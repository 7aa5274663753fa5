/*
 * One static 256-slot array shared across the process; its slots start as null.
 */
package biz.syriro.foodcourtcc;

// Shared slots for the product type descriptions ProductType shows in its list (one per row).
public class Cheeses {

	public static String[] sCheeseStrings = new String[256];
}
