/*
 * Holds one list row: the item code, its shown label, and whether its box is checked.
 */
package biz.syriro.foodcourtcc;

public class GroupSelectItemFields {
	
	  String code;
	  String name;
	  boolean box;
	  
	  GroupSelectItemFields(String code,String name, boolean box) {
	    this.code = code;
	    this.name = name;
	    this.box = box;
	  }
	}
