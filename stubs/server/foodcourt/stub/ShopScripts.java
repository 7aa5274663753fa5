package foodcourt.stub;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Stand-in shop server: the scripts of the start chain (login, owner, server date, storage use, menus, user accounts). */
final class ShopScripts {

	static void register(Map<String, StubServer.Script> shop) {
		// STATUS 00 ok, 01 no such user, 02 wrong password, 04 suspended; the user's fields ("" when not found)
		shop.put("Login", p -> {
			Map<String, String> u = Db.row("SELECT * FROM user_account WHERE Username=?", p.get("sUserID"));
			Map<String, String> r = new LinkedHashMap<String, String>();
			r.put("STATUS", u == null ? "01" : !u.get("Password").equals(p.get("sPassword")) ? "02" : "A".equals(u.get("Status")) ? "00" : "04");
			for (String k : new String[] {"StartUp", "UserType", "UserLevel", "AuthenCode", "ImageFileName"}) r.put(k, u == null ? "" : u.get(k));
			return Json.object(r);
		});
		shop.put("GetOwnerInfo", p -> Json.array(Db.rows("SELECT * FROM owner WHERE OwnerID=?", p.get("sOwnerID"))));
		shop.put("GetServerInfo", p -> Json.object("sysDate", Db.value("SELECT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss')")));
		// storage used by the database's files, in KB
		shop.put("GetDataUsage", p -> Json.object("DatabaseName", p.get("sDBF"),
				"DataUsageKb", String.format(Locale.US, "%.2f", size(new File(StubServer.files, "Data/" + p.get("sDBF"))) / 1024.0)));
		// administrators (UserType A) see the whole group, others the rows their user group has rights to
		shop.put("GetMenu", p -> Json.array(Db.rows("SELECT AppCode, AppTranSlate, AppImage FROM menu m WHERE MenuGroup=? AND (?='A'"
				+ " OR EXISTS (SELECT 1 FROM group_right r WHERE r.AuthenCode=? AND r.AuthenApp=m.AppCode)) ORDER BY Sort",
				p.get("sMenuGroup"), p.get("sUserType"), p.get("sUserGroup"))));
		shop.put("GetStartupList", p -> Json.array(Db.rows("SELECT '1' AS flag, r.AuthenApp, m.AppTranSlate FROM group_right r"
				+ " JOIN menu m ON m.AppCode=r.AuthenApp WHERE r.AuthenCode=? ORDER BY LOCATE(m.MenuGroup, 'Main Card Report Setting'), m.Sort", p.get("sUserGroup"))));
		shop.put("GetUserAccountList", p -> Json.array(Db.rows("SELECT * FROM user_account ORDER BY MemberID")));
		// sMemberID "0" adds a user; "1" saved, "-1" not saved (user name taken, or no such member)
		shop.put("SaveUserAccount", p -> {
			String id = p.get("sMemberID");
			if (!"0".equals(Db.value("SELECT COUNT(*) FROM user_account WHERE Username=? AND MemberID<>?", p.get("sUserName"), id)))
				return "-1";
			Object[] v = {p.get("sUserName"), p.get("sPassword"), p.get("sStatus"), p.get("sUserGroup"), p.get("sStartUp"),
					p.get("sRemark"), p.get("sImageFileName"), id};
			int n = "0".equals(id)
					? Db.update("INSERT INTO user_account (Username, Password, Status, AuthenCode, StartUp, Name, ImageFileName, UserType,"
							+ " UserLevel) VALUES (?, ?, ?, ?, ?, ?, ?, 'U', '0')", Arrays.copyOf(v, 7))
					: Db.update("UPDATE user_account SET Username=?, Password=?, Status=?, AuthenCode=?, StartUp=?, Name=?,"
							+ " ImageFileName=? WHERE MemberID=?", v);
			return n == 1 ? "1" : "-1";
		});
	}

	private static long size(File f) {
		long n = f.isFile() ? f.length() : 0;
		File[] in = f.listFiles();
		if (in != null) for (File c : in) n += size(c);
		return n;
	}
}
