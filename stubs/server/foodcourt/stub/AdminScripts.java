package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of owner profile, users, groups and rights, clear data (issue: shop administration jobs). */
final class AdminScripts {

	static void register(Map<String, StubServer.Script> shop) {
	}
}
