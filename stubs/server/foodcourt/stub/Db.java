package foodcourt.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in shop server: helpers on its one H2 connection. Values always bound; results as strings, NULL as "". */
public final class Db {
	static Connection con;

	public static synchronized List<Map<String, String>> rows(String sql, Object... params) throws SQLException {
		try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			while (rs.next()) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String v = rs.getString(i);
					row.put(md.getColumnLabel(i), v == null ? "" : v);
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/** The first row, or null when there is none. */
	public static Map<String, String> row(String sql, Object... params) throws SQLException {
		List<Map<String, String>> rows = rows(sql, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The first column of the first row, or null when there is no row. */
	public static String value(String sql, Object... params) throws SQLException {
		Map<String, String> row = row(sql, params);
		return row == null ? null : row.values().iterator().next();
	}

	public static synchronized int update(String sql, Object... params) throws SQLException {
		try (PreparedStatement st = prepare(sql, params)) {
			return st.executeUpdate();
		}
	}

	private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
		return st;
	}
}
