package foodcourt.stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in shop server: writes its JSON replies, flat objects with string values (null as ""). */
final class Json {

	static String array(List<Map<String, String>> rows) {
		StringBuilder b = new StringBuilder("[");
		for (Map<String, String> row : rows) b.append(b.length() > 1 ? "," : "").append(object(row));
		return b.append(']').toString();
	}

	static String object(Map<String, String> m) {
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (b.length() > 1) b.append(',');
			quote(b, e.getKey()).append(':');
			quote(b, e.getValue());
		}
		return b.append('}').toString();
	}

	/** An object of key, value, key, value, ... in that order. */
	static String object(String... keyValuePairs) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < keyValuePairs.length; i += 2) m.put(keyValuePairs[i], keyValuePairs[i + 1]);
		return object(m);
	}

	private static StringBuilder quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"');
	}
}
