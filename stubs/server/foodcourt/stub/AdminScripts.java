package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of owner profile, users, groups and rights, clear data (issue: shop administration jobs). */
final class AdminScripts {

	static void register(Map<String, StubServer.Script> shop) {
		// "1" saved, "-1" not saved (no such owner)
		shop.put("SaveOwner", p -> Db.update("UPDATE owner SET Name=?, Address1=?, Address2=?, ZipCode=?, Phone=?, Fax=?, Email=?,"
				+ " Branch=?, TaxID=?, TaxRate=?, TaxType=?, CurrencyType=? WHERE OwnerID=?", p.get("sOwnerName"), p.get("sAddress1"),
				p.get("sAddress2"), p.get("sZipCode"), p.get("sPhone"), p.get("sFax"), p.get("sEmail"), p.get("sBranch"), p.get("sTaxID"),
				p.get("sTaxRate"), p.get("sTaxType"), p.get("sCurrencyType"), p.get("sOwnerID")) == 1 ? "1" : "-1");
		shop.put("GetTaxType", p -> refer("TAX"));
		shop.put("GetCurrencyType", p -> refer("CURRENCY"));
		shop.put("DeleteUserAccount", p -> String.valueOf(Db.update("DELETE FROM user_account WHERE MemberID=?", p.get("sMemberID"))));
		shop.put("GetUserGroupList", p -> Json.array(Db.rows("SELECT AuthenCode, AuthenDesc FROM user_group ORDER BY AuthenCode")));
		// every menu app, flag "1" where the group has the right to it
		shop.put("GetGroupItem", p -> Json.array(Db.rows("SELECT CASE WHEN r.AuthenApp IS NULL THEN '0' ELSE '1' END AS flag,"
				+ " m.AppCode AS AuthenApp, m.AppTranSlate FROM menu m LEFT JOIN group_right r ON r.AuthenCode=? AND r.AuthenApp=m.AppCode"
				+ " ORDER BY LOCATE(m.MenuGroup, 'Main Card Report Setting'), m.Sort", p.get("sUserGroup"))));
		shop.put("ClearGroupItem", p -> String.valueOf(Db.update("DELETE FROM group_right WHERE AuthenCode=?", p.get("sUserGroup"))));
		shop.put("EnableGroupItem", p -> String.valueOf(Db.update("MERGE INTO group_right (AuthenCode, AuthenApp) VALUES (?, ?)",
				p.get("sUserGroup"), p.get("sAuthenApp"))));
		// "ALL": empties the transaction tables (card moves, bills, the devices' temp rows, closed rounds); masters stay
		shop.put("ClearData", p -> {
			if (!"ALL".equals(p.get("sParameter"))) return "0";
			for (String t : new String[] {"cash_trans", "bill_detail", "bill_header", "sale_item_temp", "cash_card_temp", "close_round"})
				Db.update("DELETE FROM " + t);
			return "1";
		});
	}

	private static String refer(String type) throws Exception {
		return Json.array(Db.rows("SELECT ReferCode, ReferDesc FROM refer WHERE ReferType=? ORDER BY Sort", type));
	}
}
