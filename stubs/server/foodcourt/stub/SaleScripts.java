package foodcourt.stub;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;

/** Stand-in shop server: the scripts of the POS sale: per-device temp tables of the sale and its cards, bills (issue: sale jobs). */
final class SaleScripts {

	static void register(Map<String, StubServer.Script> shop) {
		// the temp rows live in shared tables: building keeps what the device holds (a POS opened again after the scanner or the
		// printer settings keeps its sale), drops sale lines a former trader of the device left, and answers the device's rows
		shop.put("BuildSaleItemTemp", p -> {
			Db.update("DELETE FROM sale_item_temp WHERE DeviceID=? AND TraderID<>?", p.get("sDeviceID"), p.get("sGroup"));
			return Db.value("SELECT COUNT(*) FROM sale_item_temp WHERE DeviceID=?", p.get("sDeviceID"));
		});
		shop.put("BuildCashCardTemp", p -> Db.value("SELECT COUNT(*) FROM cash_card_temp WHERE DeviceID=?", p.get("sDeviceID")));
		// the cards tapped at the device: a new card pays (Flag 1); the selection dialog clears every flag, flags the ticked
		// cards and purges the others
		shop.put("FillCashTemp", p -> String.valueOf(Db.update("MERGE INTO cash_card_temp (DeviceID, CashID, Balance, Flag)"
				+ " KEY (DeviceID, CashID) VALUES (?, ?, ?, '1')", p.get("sDeviceID"), p.get("sCashID"), num(p.get("sBalance")))));
		shop.put("GetCashInfoTemp", p -> Json.array(Db.rows("SELECT Flag, CashID, Balance FROM cash_card_temp WHERE DeviceID=?"
				+ " ORDER BY CashID", p.get("sDeviceID"))));
		shop.put("UpdateCashTemp", p -> String.valueOf(Db.update("UPDATE cash_card_temp SET Flag='1', Balance=? WHERE DeviceID=?"
				+ " AND CashID=?", num(p.get("sBalance")), p.get("sDeviceID"), p.get("sCashID"))));
		shop.put("UpdateBalanceItemTemp", p -> String.valueOf(Db.update("UPDATE cash_card_temp SET Balance=? WHERE DeviceID=?"
				+ " AND CashID=?", num(p.get("sBalance")), p.get("sDeviceID"), p.get("sCashID"))));
		shop.put("ClearSaleTemp", p -> String.valueOf(Db.update("UPDATE cash_card_temp SET Flag='0' WHERE DeviceID=?", p.get("sDeviceID"))));
		shop.put("PurgeSaleTemp", p -> String.valueOf(Db.update("DELETE FROM cash_card_temp WHERE DeviceID=? AND Flag<>'1'",
				p.get("sDeviceID"))));
		shop.put("DeleteCashItemTemp", p -> String.valueOf(Db.update("DELETE FROM cash_card_temp WHERE DeviceID=? AND CashID=?",
				p.get("sDeviceID"), p.get("sCashID"))));
		shop.put("DeleteCashCardTemp", p -> String.valueOf(Db.update("DELETE FROM cash_card_temp WHERE DeviceID=?", p.get("sDeviceID"))));
		// sale lines of the device and its trader: adding a product again adds to its quantity ({"Qty": the new quantity});
		// a quantity set to 0 removes the line
		shop.put("AddSaleItemTemp", p -> {
			Object[] line = {Integer.valueOf(p.get("sQty")), p.get("sDeviceID"), p.get("sGroup"), p.get("sProductCode")};
			synchronized (Db.class) {
				if (Db.update("UPDATE sale_item_temp SET Qty=Qty+? WHERE DeviceID=? AND TraderID=? AND ProductCode=?", line) == 0)
					Db.update("INSERT INTO sale_item_temp (Qty, DeviceID, TraderID, ProductCode) VALUES (?, ?, ?, ?)", line);
				return Json.object("Qty", Db.value("SELECT Qty FROM sale_item_temp WHERE DeviceID=? AND TraderID=? AND ProductCode=?",
						line[1], line[2], line[3]));
			}
		});
		shop.put("UpdateSaleItemTemp", p -> {
			int qty = Integer.parseInt(p.get("sQty"));
			return String.valueOf(qty > 0
					? Db.update("UPDATE sale_item_temp SET Qty=? WHERE DeviceID=? AND TraderID=? AND ProductCode=?", qty,
							p.get("sDeviceID"), p.get("sGroup"), p.get("sProductCode"))
					: Db.update("DELETE FROM sale_item_temp WHERE DeviceID=? AND TraderID=? AND ProductCode=?",
							p.get("sDeviceID"), p.get("sGroup"), p.get("sProductCode")));
		});
		shop.put("GetSaleItemTemp", p -> Json.array(Db.rows("SELECT t.ProductCode, p.ProductName, p.ProductUnitName, t.Qty,"
				+ " p.RetailPrice AS UnitPrice FROM sale_item_temp t JOIN product p ON p.TraderID=t.TraderID AND p.ProductCode=t.ProductCode"
				+ " WHERE t.DeviceID=? AND t.TraderID=? ORDER BY t.LineID", p.get("sDeviceID"), p.get("sGroup"))));
		shop.put("DeleteSaleItemTemp", p -> String.valueOf(Db.update("DELETE FROM sale_item_temp WHERE DeviceID=? AND TraderID=?",
				p.get("sDeviceID"), p.get("sGroup"))));
		// next bill number of the trader (doc_no CPS); no such trader: FOUND "N" and doc_no ""
		shop.put("GetBillNo", p -> {
			String trader = p.get("sTrader");
			synchronized (Db.class) {
				if (Db.value("SELECT TraderID FROM trader WHERE TraderID=?", trader) == null) return Json.object("FOUND", "N", "doc_no", "");
				if (Db.update("UPDATE doc_no SET LastNo=LastNo+1 WHERE TraderID=? AND DocType='CPS'", trader) == 0)
					Db.update("INSERT INTO doc_no (TraderID, DocType, LastNo) VALUES (?, 'CPS', 1)", trader);
				int no = Integer.parseInt(Db.value("SELECT LastNo FROM doc_no WHERE TraderID=? AND DocType='CPS'", trader));
				return Json.object("FOUND", "Y", "doc_no", String.format("CPS%s%06d", trader, no));
			}
		});
		// "1" saved, "-1" not (a bill number taken, a line of an unknown product)
		shop.put("AddBillHeader", p -> {
			try {
				Db.update("INSERT INTO bill_header (TraderID, DocNo, UpdateType, DeviceID, UserID, Date, Time) VALUES (?, ?, ?, ?, ?,"
						+ " FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd'), FORMATDATETIME(CURRENT_TIMESTAMP, 'HH:mm:ss'))",
						p.get("sTrader"), p.get("sDocNo"), p.get("sUpdateType"), p.get("sDeviceID"), p.get("sUserID"));
				return "1";
			} catch (SQLException e) {
				return "-1";
			}
		});
		shop.put("AddBillDetail", p -> {
			try {
				return Db.update("INSERT INTO bill_detail (TraderID, DocNo, ItemNo, ProductCode, ProductName, Qty, UnitPrice) SELECT TraderID,"
						+ " ?, ?, ProductCode, ProductName, ?, ? FROM product WHERE TraderID=? AND ProductCode=?", p.get("sDocNo"),
						Integer.valueOf(p.get("sItemNo")), Integer.valueOf(p.get("sQty")), num(p.get("sUnitPrice")), p.get("sTrader"),
						p.get("sProductCode")) == 1 ? "1" : "-1";
			} catch (SQLException e) {
				return "-1";
			}
		});
		// takes the sale's share from the card
		shop.put("WidthDrawCash", p -> Db.update("UPDATE cash_card SET Balance=Balance-? WHERE CashID=?", num(p.get("sAmount")),
				p.get("sCashID")) == 1 ? "1" : "-1");
		shop.put("GetBillHeader", p -> Json.array(Db.rows("SELECT DeviceID, DocNo, Date, Time, TraderID AS Trader FROM bill_header"
				+ " WHERE TraderID=? AND DocNo=?", p.get("sTrader"), p.get("sBillNo"))));
		shop.put("GetBillDetail", p -> Json.array(Db.rows("SELECT ItemNo, ProductName, Qty, UnitPrice AS Amount FROM bill_detail"
				+ " WHERE TraderID=? AND DocNo=? ORDER BY ItemNo", p.get("sTrader"), p.get("sBillNo"))));
	}

	private static BigDecimal num(String s) {
		return new BigDecimal(s.trim());
	}
}
