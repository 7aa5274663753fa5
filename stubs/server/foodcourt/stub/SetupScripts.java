package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of traders, product types, products and the image gallery (issue: shop setup jobs). */
final class SetupScripts {

	static void register(Map<String, StubServer.Script> shop) {
	}
}
