package foodcourt.stub;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Stand-in shop server: the scripts of the cashier: card info, refill, refund, doc numbers, tickets, printers, doc formats, scanner (issue: cashier jobs). */
final class CashierScripts {

	static void register(Map<String, StubServer.Script> shop) {
		// next running number of a trader and doc type: DocType + TraderID + 6 digits (schema.sql, doc_no)
		shop.put("GetDocNo", p -> {
			String trader = p.get("sTrader"), type = p.get("sDocType");
			synchronized (CashierScripts.class) {
				if (Db.update("UPDATE doc_no SET LastNo=LastNo+1 WHERE TraderID=? AND DocType=?", trader, type) == 0)
					Db.update("INSERT INTO doc_no (TraderID, DocType, LastNo) VALUES (?, ?, 1)", trader, type);
				String no = Db.value("SELECT LastNo FROM doc_no WHERE TraderID=? AND DocType=?", trader, type);
				return Json.object("FOUND", "Y", "doc_no", type + trader + String.format("%06d", Integer.parseInt(no)));
			}
		});
		// the device's printer for a doc type; Status "A" (print after saving) only while that printer is active
		shop.put("GetDefaultPrinter", p -> {
			Map<String, String> d = Db.row("SELECT d.PrinterID, CASE WHEN d.Status='A' AND p.Status='A' THEN 'A' ELSE 'I' END AS Status"
					+ " FROM default_printer d LEFT JOIN printer p ON p.PrinterID=d.PrinterID WHERE d.DeviceID=? AND d.DocType=?",
					p.get("sDeviceID"), p.get("sDocType"));
			return Json.object("Status", d == null ? "" : d.get("Status"), "PrinterID", d == null ? "" : d.get("PrinterID"));
		});
		// a device without a printer for the doc type gets the row "NONE" (no printing); a chosen printer stays
		shop.put("SetNonePrint", p -> String.valueOf(Db.update("INSERT INTO default_printer SELECT ?, ?, 'NONE', 'I' FROM DUAL WHERE NOT EXISTS"
				+ " (SELECT 1 FROM default_printer WHERE DeviceID=? AND DocType=?)", p.get("sDeviceID"), p.get("sDocType"),
				p.get("sDeviceID"), p.get("sDocType"))));
		shop.put("SetDefaultPrinter", p -> String.valueOf(Db.update("MERGE INTO default_printer KEY (DeviceID, DocType) VALUES (?, ?, ?, 'A')",
				p.get("sDeviceID"), p.get("sDocType"), p.get("sPrinterID"))));
		// the printers a device may choose: the active ones
		shop.put("ReadPrinter", p -> Json.array(Db.rows("SELECT PrinterID, PrintName FROM printer WHERE Status='A' ORDER BY PrinterID")));
		shop.put("GetFixPrint", p -> Json.object(printer(p.get("sDeviceID"))));
		shop.put("GetPrinterInfo", p -> Json.object(printer(p.get("sDevice"))));
		// a layout by doc type: the trader's own row first (DocRefillFormat sends sTraderID, the printers do not), else another's
		shop.put("GetDocFormat", p -> Json.array(Db.rows("SELECT * FROM doc_format WHERE DocType=? ORDER BY TraderID=? DESC, TraderID LIMIT 1",
				p.get("sDocType"), p.get("sTraderID") == null ? "" : p.get("sTraderID"))));
		// the card with its type's values (an empty array: no such card)
		shop.put("GetCardInfo", p -> Json.array(Db.rows("SELECT * FROM cash_card WHERE CashID=?", p.get("sCardID"))));
		// a refill: the money goes on the card; a card's first refill (and a pro card's new round) starts its days of use
		shop.put("FillCash", p -> ok(Db.update("UPDATE cash_card SET Balance=Balance+?, ExpireDate=?, RegisterDate=CASE WHEN ?"
				+ " IN ('ReadyCard', 'ReadyProCard', 'ActiveProZero') THEN ? ELSE RegisterDate END WHERE CashID=?", p.get("sAmount"),
				p.get("sExpireDate"), p.get("sCardTypeDesc"), p.get("sCurrentDate"), p.get("sCashID"))));
		// a card's money move: sale (CCS, from POS) or refill (CCF); SaleAmount = money moved, BalanceAmount = balance before
		shop.put("AddCashTrans", p -> ok(trans(p, p.get("sSaleAmount"))));
		// a refund (CRF) or an expired-card reset (CRS): the money is posted in sBalanceAmount, sSaleAmount is "0"
		shop.put("RefundCashTrans", p -> ok(trans(p, p.get("sBalanceAmount"))));
		shop.put("GetFillCashTicket", p -> Json.array(ticket("CCF", p.get("sTicketNo"))));
		shop.put("GetRefundTicket", p -> Json.array(ticket("CRF", p.get("sTicketNo"))));
		shop.put("GetPrinterList", p -> Json.array(Db.rows("SELECT p.*, p.PrinterType AS Type, COALESCE(r.ReferDesc, '') AS ReferDesc,"
				+ " COALESCE(r.ReferDesc, '') AS ReferDescThai FROM printer p LEFT JOIN refer r ON r.ReferType='PRINTER' AND r.ReferCode=p.PrinterType"
				+ " ORDER BY p.PrinterID")));
		// "1" saved, "-1" no such printer
		shop.put("SavePrinter", p -> ok(Db.update("UPDATE printer SET Status=?, PrinterType=?, PaperSize=?, PrintName=?, ShareName=?, PrintAddress=?,"
				+ " MacAddress=?, SerialNo=?, Brand=?, Model=?, Description=? WHERE PrinterID=?", p.get("sStatus"), p.get("sPrinterType"),
				p.get("sPaperSize"), p.get("sPrinterName"), p.get("sShareName"), p.get("sIP"), p.get("sMacAddress"), p.get("sSerialNo"),
				p.get("sBrand"), p.get("sModel"), p.get("sRemark"), p.get("sPrinterID"))));
		shop.put("GetPrinterType", p -> Json.array(refer("PRINTER")));
		shop.put("GetPaperSize", p -> Json.array(refer("PAPER")));
		shop.put("ReadScanner", p -> Json.array(Db.rows("SELECT ReferCode AS Scanner FROM refer WHERE ReferType='SCANNER' ORDER BY Sort")));
		// a trader's layout of a doc type: each sColumn sent is stored in that column of doc_format
		shop.put("SaveDocFormat", p -> {
			List<String> cols = new ArrayList<String>();
			List<Object> v = new ArrayList<Object>();
			for (Map<String, String> c : Db.rows("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='doc_format'")) {
				String col = c.get("COLUMN_NAME");
				if (p.containsKey("s" + col)) {
					cols.add(col);
					v.add(p.get("s" + col));
				}
			}
			return ok(Db.update("MERGE INTO doc_format (" + String.join(", ", cols) + ") KEY (TraderID, DocType) VALUES ("
					+ String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", v.toArray()));
		});
	}

	private static String ok(int n) {
		return n > 0 ? "1" : "-1";
	}

	/** Posts one cash_trans row, dated now, moving the amount given. */
	private static int trans(Map<String, String> p, String amount) throws SQLException {
		return Db.update("INSERT INTO cash_trans (TransNo, ItemNo, TraderID, UpdateType, DocNo, CashID, SaleAmount, BalanceAmount, PayCash, ValueAdded,"
				+ " UserID, DeviceID, Date, Time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd'),"
				+ " FORMATDATETIME(CURRENT_TIMESTAMP, 'HH:mm:ss'))", p.get("sTransNo"), p.get("sItemNo"), p.get("sTrader"), p.get("sUpdateType"),
				p.get("sDocNo"), p.get("sCashID"), amount, p.get("sBalanceAmount"), p.containsKey("sPayCash") ? p.get("sPayCash") : "0",
				p.containsKey("sValueAdded") ? p.get("sValueAdded") : "0", p.get("sUserID"), p.get("sDeviceID"));
	}

	private static List<Map<String, String>> ticket(String type, String transNo) throws SQLException {
		return Db.rows("SELECT DeviceID, TransNo, CashID, SaleAmount, BalanceAmount, UserID, Date, Time FROM cash_trans WHERE UpdateType=?"
				+ " AND TransNo=? ORDER BY ItemNo", type, transNo);
	}

	private static List<Map<String, String>> refer(String type) throws SQLException {
		return Db.rows("SELECT ReferCode, ReferDesc FROM refer WHERE ReferType=? ORDER BY Sort", type);
	}

	/** The printer's row; every column "" when there is no such printer. */
	private static Map<String, String> printer(String id) throws SQLException {
		return Db.row("SELECT p.* FROM (VALUES 1) v LEFT JOIN printer p ON p.PrinterID=?", id);
	}
}
