package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of card types and cards: ready, active, expired, reset, closed (issue: cash-card jobs). */
final class CardScripts {

	static void register(Map<String, StubServer.Script> shop) {
		shop.put("GetCardTypeList", p -> Json.array(Db.rows("SELECT Status, Type, Description, Aging, Refundable, PayCash, ValueAdded"
				+ " FROM card_type ORDER BY Type")));
		// sMode A adds ("0" when the type exists), E changes the type's row; "1" saved
		shop.put("SaveCardType", p -> {
			Object[] v = {p.get("sDescription"), p.get("sAging"), p.get("sRefundable"), p.get("sPayCash"), p.get("sValueAdded"), p.get("sType")};
			if ("A".equals(p.get("sMode"))) {
				if (Db.row("SELECT Type FROM card_type WHERE Type=?", p.get("sType")) != null) return "0";
				return ok(Db.update("INSERT INTO card_type (Description, Aging, Refundable, PayCash, ValueAdded, Type) VALUES (?, ?, ?, ?, ?, ?)", v));
			}
			return ok(Db.update("UPDATE card_type SET Description=?, Aging=?, Refundable=?, PayCash=?, ValueAdded=? WHERE Type=?", v));
		});
		shop.put("DeleteCardType", p -> ok(Db.update("DELETE FROM card_type WHERE Type=?", p.get("sType"))));
		// a new ready card with its type's values; "0" added, "-1" the card number exists
		shop.put("AddCard", p -> {
			if (Db.row("SELECT CashID FROM cash_card WHERE CashID=?", p.get("sCashID")) != null) return "-1";
			return Db.update("INSERT INTO cash_card (CashID, Type, Description, Aging, Refundable, PayCash, ValueAdded) VALUES (?, ?, ?, ?, ?, ?, ?)",
					p.get("sCashID"), p.get("sCardType"), p.get("sDescription"), p.get("sAging"), p.get("sRefundable"), p.get("sPayCash"),
					p.get("sValueAdded")) == 1 ? "0" : "-1";
		});
		shop.put("UpdateCard", p -> ok(Db.update("UPDATE cash_card SET CashName=?, Type=?, Description=?, Aging=?, Refundable=?, PayCash=?,"
				+ " ValueAdded=? WHERE CashID=?", p.get("sCashName"), p.get("sCardType"), p.get("sDescription"), p.get("sAging"),
				p.get("sRefundable"), p.get("sPayCash"), p.get("sValueAdded"), p.get("sCashID"))));
		shop.put("DeleteCard", p -> ok(Db.update("DELETE FROM cash_card WHERE CashID=?", p.get("sCashID"))));
		shop.put("GetReadyCardList", p -> Json.array(Db.rows("SELECT CashID, Description, Refundable, Type, CashName, ExpireDate FROM cash_card"
				+ " WHERE ExpireDate='0000-00-00' ORDER BY CashID")));
		shop.put("GetActiveCardList", p -> Json.array(Db.rows("SELECT CashID, CashName, Description, ExpireDate, Balance, Refundable FROM cash_card"
				+ " WHERE ExpireDate<>'0000-00-00' AND ExpireDate>=? ORDER BY CashID", p.get("sCurrentDate"))));
		shop.put("GetExpireCardList", p -> Json.array(Db.rows("SELECT CashID, Description, ExpireDate, Balance, Refundable FROM cash_card"
				+ " WHERE ExpireDate<>'0000-00-00' AND ExpireDate<FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd') ORDER BY CashID")));
		// the card goes back to ready with nothing on it: after a refund (sCashID, sAmount) or an expired-card reset (sCashID, sCurrentDate);
		// the money it held is posted by RefundCashTrans (CRF / CRS)
		shop.put("ResetCard", p -> ok(Db.update("UPDATE cash_card SET Balance=0, RegisterDate='0000-00-00', ExpireDate='0000-00-00' WHERE CashID=?",
				p.get("sCashID"))));
		// expired-card reset batches (CRS) dated in the range, and the cards of one batch
		shop.put("GetCloseCardList", p -> Json.array(Db.rows("SELECT MIN(Date) AS Date, TransNo, SUM(BalanceAmount) AS Amount, COUNT(*) AS Item,"
				+ " MIN(UserID) AS UserID FROM cash_trans WHERE UpdateType='CRS' AND Date BETWEEN ? AND ? GROUP BY TransNo ORDER BY TransNo",
				p.get("sStartDate"), p.get("sEndDate"))));
		shop.put("GetCloseCardTransList", p -> Json.array(Db.rows("SELECT CashID, BalanceAmount FROM cash_trans WHERE UpdateType='CRS' AND TransNo=?"
				+ " ORDER BY ItemNo", p.get("sTransNo"))));
	}

	private static String ok(int n) {
		return n > 0 ? "1" : "-1";
	}
}
