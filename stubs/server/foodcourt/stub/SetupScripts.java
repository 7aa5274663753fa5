package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of traders, product types, products and the image gallery (issue: shop setup jobs). */
final class SetupScripts {

	static void register(Map<String, StubServer.Script> shop) {
		shop.put("GetTraderList", p -> Json.array(Db.rows("SELECT TraderID, TraderName FROM trader ORDER BY TraderID")));
		// DocNo = the last bill number (CPS) of the trader
		shop.put("GetTrader", p -> Json.array(Db.rows("SELECT t.*, COALESCE(d.LastNo, 0) AS DocNo FROM trader t LEFT JOIN doc_no d"
				+ " ON d.TraderID=t.TraderID AND d.DocType='CPS' WHERE t.TraderID=?", p.get("sTraderID"))));
		// "0" saved; "1" the id is taken (Add) or unknown (Edit)
		shop.put("SaveTrader", p -> {
			String id = p.get("sTraderID");
			boolean add = "Add".equals(p.get("sMode"));
			if (add == (Db.value("SELECT TraderID FROM trader WHERE TraderID=?", id) != null)) return "1";
			Object[] v = {p.get("sTraderName"), p.get("sAddress1"), p.get("sAddress2"), p.get("sPhone"), p.get("sContactPerson"),
					number(p.get("sGP")), p.get("sRemark"), id};
			Db.update(add ? "INSERT INTO trader (TraderName, Address1, Address2, Phone, ContactPerson, GP, Remark, TraderID)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)" : "UPDATE trader SET TraderName=?, Address1=?, Address2=?, Phone=?,"
					+ " ContactPerson=?, GP=?, Remark=? WHERE TraderID=?", v);
			Db.update("MERGE INTO doc_no (TraderID, DocType, LastNo) KEY (TraderID, DocType) VALUES (?, 'CPS', ?)", id, number(p.get("sDocNo")));
			return "0";
		});
		// the trader goes with its product types and products
		shop.put("DeleteTrader", p -> {
			Db.update("DELETE FROM product WHERE TraderID=?", p.get("sTraderID"));
			Db.update("DELETE FROM product_type WHERE TraderID=?", p.get("sTraderID"));
			return String.valueOf(Db.update("DELETE FROM trader WHERE TraderID=?", p.get("sTraderID")));
		});
		shop.put("GetProductType", p -> Json.array(Db.rows("SELECT RecordID, Description FROM product_type WHERE TraderID=?"
				+ " ORDER BY Sort, RecordID", p.get("sGroup"))));
		// Add puts the new type last; "-1" when the description is taken (or the type is unknown)
		shop.put("UpdateProductType", p -> {
			String trader = p.get("sTraderID"), desc = p.get("sDescription");
			if (Db.value("SELECT RecordID FROM product_type WHERE TraderID=? AND Description=? AND RecordID<>?", trader, desc,
					p.get("sRecordID")) != null) return "-1";
			int n = "Add".equals(p.get("sMode"))
					? Db.update("INSERT INTO product_type (TraderID, Description, Sort) SELECT ?, ?, COALESCE(MAX(Sort) + 1, 0)"
							+ " FROM product_type WHERE TraderID=?", trader, desc, trader)
					: Db.update("UPDATE product_type SET Description=?, Sort=? WHERE RecordID=? AND TraderID=?", desc,
							p.get("sSort"), p.get("sRecordID"), trader);
			return n == 1 ? "1" : "-1";
		});
		shop.put("ArrangeProductType", p -> String.valueOf(Db.update("UPDATE product_type SET Sort=? WHERE RecordID=? AND TraderID=?",
				p.get("sSort"), p.get("sRecordID"), p.get("sTraderID"))));
		// the type goes with its products
		shop.put("DeleteProductType", p -> {
			Db.update("DELETE FROM product WHERE ProductTypeID=? AND TraderID=?", p.get("sRecordID"), p.get("sTraderID"));
			return String.valueOf(Db.update("DELETE FROM product_type WHERE RecordID=? AND TraderID=?", p.get("sRecordID"), p.get("sTraderID")));
		});
		// products of a trader of the type described by sProductType (every product when it is empty)
		shop.put("GetProductCustom", p -> Json.array(Db.rows("SELECT COALESCE(t.Description, '') AS ProductType, p.ProductCode, p.ProductName,"
				+ " p.ProductUnitName, p.ProductImageFile, p.RetailPrice, p.Remark FROM product p LEFT JOIN product_type t"
				+ " ON t.RecordID=p.ProductTypeID WHERE p.TraderID=? AND (?='' OR t.Description=?) ORDER BY COALESCE(t.Sort, 0), p.ProductCode",
				p.get("sTraderID"), p.get("sProductType"), p.get("sProductType"))));
		// "0" saved; "1" the code is taken (Add) or unknown (Edit)
		shop.put("SaveProduct", p -> {
			String trader = p.get("sTraderID"), code = p.get("sProductCode");
			boolean add = "Add".equals(p.get("sMode"));
			if (add == (Db.value("SELECT ProductCode FROM product WHERE TraderID=? AND ProductCode=?", trader, code) != null)) return "1";
			Object[] v = {p.get("sProductName"), Db.value("SELECT RecordID FROM product_type WHERE TraderID=? AND Description=?", trader,
					p.get("sProductType")), number(p.get("sRetailPrice")), p.get("sRemark"), p.get("sProductImageFile"), trader, code};
			Db.update(add ? "INSERT INTO product (ProductName, ProductTypeID, RetailPrice, Remark, ProductImageFile, TraderID, ProductCode)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)" : "UPDATE product SET ProductName=?, ProductTypeID=?, RetailPrice=?, Remark=?,"
					+ " ProductImageFile=? WHERE TraderID=? AND ProductCode=?", v);
			return "0";
		});
		shop.put("DeleteProduct", p -> String.valueOf(Db.update("DELETE FROM product WHERE TraderID=? AND ProductCode=?",
				p.get("sTraderID"), p.get("sProductCode"))));
		// images whose keyword holds sTxtSearch, by keyword: sSelectItem "1" descending, else ascending
		shop.put("ReadGallery", p -> Json.array(Db.rows("SELECT gr_keyword, gr_file_name FROM gallery WHERE gr_keyword LIKE ? ORDER BY "
				+ ("1".equals(p.get("sSelectItem")) ? "gr_keyword DESC, gr_file_name DESC" : "gr_keyword, gr_file_name"),
				"%" + (p.get("sTxtSearch") == null ? "" : p.get("sTxtSearch")) + "%")));
		shop.put("CheckGalleryDBF", p -> Db.value("SELECT gr_file_name FROM gallery WHERE gr_file_name=?", p.get("sImageFileName")) == null ? "0" : "1");
		shop.put("AddGalleryDBF", p -> String.valueOf(Db.update("INSERT INTO gallery (gr_file_name, gr_time) VALUES (?, ?)",
				p.get("sImageFileName"), number(p.get("sCurrentTime")))));
		shop.put("UpdateKeyword", p -> String.valueOf(Db.update("UPDATE gallery SET gr_keyword=? WHERE gr_file_name=?",
				p.get("sKeyword"), p.get("sFileName"))));
		shop.put("DeleteKeyword", p -> String.valueOf(Db.update("DELETE FROM gallery WHERE gr_file_name=?", p.get("sFileName"))));
	}

	/** A number field the screens send as typed: empty counts as 0. */
	private static String number(String s) {
		return s == null || s.trim().isEmpty() ? "0" : s.trim();
	}
}
