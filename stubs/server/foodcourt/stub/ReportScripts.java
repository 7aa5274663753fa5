package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of reports and the close of a round (issue: report jobs). */
final class ReportScripts {

	/** The cash_trans columns the report screens read. */
	private static final String TRANS = "SELECT Date, Time, TraderID, UpdateType, TransNo, DocNo, PayCash, SaleAmount, BalanceAmount,"
			+ " ValueAdded, CashID, UserID, DeviceID, CloseRoundNo FROM cash_trans ";

	static void register(Map<String, StubServer.Script> shop) {
		// the cards that paid a bill
		shop.put("GetCashTrans", p -> Json.array(Db.rows(TRANS + "WHERE UpdateType='CCS' AND TraderID=? AND DocNo=? ORDER BY ItemNo",
				p.get("sTrader"), p.get("sBillNo"))));
		// card moves of this device in a date range, of one card when sSelectCardID is given
		shop.put("GetTraderTransList", p -> Json.array(Db.rows(TRANS + "WHERE DeviceID=? AND Date BETWEEN ? AND ? AND (?='' OR CashID=?)"
				+ " ORDER BY Date, Time, TransNo, ItemNo", p.get("sDeviceID"), p.get("sStartDate"), p.get("sEndDate"),
				p.get("sSelectCardID"), p.get("sSelectCardID"))));
		// refills and refunds of all devices in a date range, filtered by device and card when given
		shop.put("GetCashTransList", p -> Json.array(Db.rows(TRANS + "WHERE UpdateType IN ('CCF', 'CRF') AND Date BETWEEN ? AND ?"
				+ " AND (?='' OR DeviceID=?) AND (?='' OR CashID=?) ORDER BY Date, Time, TransNo", p.get("sStartDate"), p.get("sEndDate"),
				p.get("sSelectDeviceID"), p.get("sSelectDeviceID"), p.get("sSelectCardID"), p.get("sSelectCardID"))));
		// sales per trader in a date range: Sale = sum of Qty*UnitPrice, GP_Amount = Sale * GP%
		shop.put("GetPosReport", p -> Json.array(Db.rows("SELECT t.TraderID, t.TraderName, SUM(d.Qty*d.UnitPrice) AS Sale, t.GP,"
				+ " SUM(d.Qty) AS CountItem, CAST(SUM(d.Qty*d.UnitPrice)*t.GP/100 AS DECIMAL(12,2)) AS GP_Amount FROM bill_header h"
				+ " JOIN bill_detail d ON d.TraderID=h.TraderID AND d.DocNo=h.DocNo JOIN trader t ON t.TraderID=h.TraderID"
				+ " WHERE h.Date BETWEEN ? AND ? GROUP BY t.TraderID, t.TraderName, t.GP ORDER BY t.TraderID",
				p.get("sStartDate"), p.get("sEndDate"))));
		// the refills and refunds of this device not yet in a closed round
		shop.put("GetCloseJob", p -> Json.array(Db.rows(TRANS + "WHERE DeviceID=? AND UpdateType IN ('CCF', 'CRF') AND CloseRoundNo=''"
				+ " ORDER BY Date, Time, TransNo", p.get("sDeviceID"))));
		shop.put("UpdateCloseRoundTrans", p -> Db.update("UPDATE cash_trans SET CloseRoundNo=? WHERE TransNo=? AND CloseRoundNo=''",
				p.get("sCloseRoundNo"), p.get("sTransNo")) > 0 ? "1" : "-1");
		shop.put("AddCloseRoundMaster", p -> Db.update("INSERT INTO close_round VALUES (?, ?, ?, FORMATDATETIME(CURRENT_TIMESTAMP,"
				+ " 'yyyy-MM-dd'), FORMATDATETIME(CURRENT_TIMESTAMP, 'HH:mm:ss'), ?, ?, ?)", p.get("sCloseRoundNo"), p.get("sDeviceID"),
				p.get("sUserID"), p.get("sRefillAmount"), p.get("sProAmount"), p.get("sRefundAmount")) == 1 ? "1" : "-1");
		// closed rounds of this device in a date range
		shop.put("GetCloseJobMaster", p -> Json.array(Db.rows("SELECT Date, Time, CloseRoundNo, RefillAmount, ProAmount, RefundAmount,"
				+ " DeviceID, UserID FROM close_round WHERE DeviceID=? AND Date BETWEEN ? AND ? ORDER BY Date, Time",
				p.get("sDeviceID"), p.get("sStartDate"), p.get("sEndDate"))));
		shop.put("GetCloseJobDetail", p -> Json.array(Db.rows(TRANS + "WHERE CloseRoundNo=? AND CloseRoundNo<>'' ORDER BY Date, Time, TransNo",
				p.get("sCloseRoundNo"))));
	}
}
