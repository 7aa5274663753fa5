/*
 * Wraps a local SQLite file named FoodCourtCC.db that holds a sale_item table with quantity
 * counts. The onCreate and onUpgrade callbacks create and change no tables, so sale_item must
 * already exist before either method runs.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteClass extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "FoodCourtCC.db";
	public SQLiteClass(Context context) {
	    super(context,DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	 
	}

	/**
	 * A product already in the table has its Qty raised by one, and a new product is inserted with
	 * Qty '1'. Either way the database is closed and the given name is returned. Calling it twice
	 * for one code gives one row with Qty 2.
	 */
	public String AddSaleItem(String productCode,String productName)
	{
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery("SELECT Qty FROM sale_item WHERE ProductCode=?",
	    		new String[]{""+productCode});
	    if (cursor.getCount()>0)
	    {
	    	cursor.moveToFirst();
	    	int Qty = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Qty")));
	    	db.execSQL("UPDATE sale_item set Qty=Qty+1 WHERE ProductCode=?", new Object[]{productCode});
	        db.close();
	        
	    }
	    else
	    {
	    	db.execSQL("INSERT INTO sale_item (ProductCode,ProductName,Qty) VALUES (?,?,'1')", new Object[]{productCode,productName});
	        db.close();
	    }
		return productName;
	}
	
	/**
	 * Returns one row per sale item with five columns in the query's order: code, name, unit name,
	 * quantity and unit price. With two stored items the result is a 2 by 5 array. It returns null
	 * when the table is empty or when any error occurs, so callers must check for null.
	 */
	public String[][] GetSaleItem()
	{
		String[][] vdataReturn = null;
		try
		{
			
			SQLiteDatabase db = this.getReadableDatabase();
			String selectQuery="SELECT ProductCode,ProductName,ProductUnitName,Qty,UnitPrice FROM sale_item";
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor!=null && cursor.moveToFirst())
			{
				int iRow = 0;
				int iCol = 0;
				// The width is taken from the cursor's column count, which is 5 for this query,
				// and matches the five fixed indexes filled below.
				vdataReturn = new String[cursor.getCount()][cursor.getColumnCount()];
				do {
					vdataReturn[iRow][iCol] = cursor.getString(0);
					vdataReturn[iRow][iCol+1] = cursor.getString(1);
					vdataReturn[iRow][iCol+2] = cursor.getString(2);
					vdataReturn[iRow][iCol+3] = cursor.getString(3);
					vdataReturn[iRow][iCol+4] = cursor.getString(4);
					iRow++;
				}while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return vdataReturn;
		}catch(Exception e)
		{
			return null;
		}
	}

}
