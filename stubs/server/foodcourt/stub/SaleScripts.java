package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of the POS sale: per-device temp tables of the sale and its cards, bills (issue: sale jobs). */
final class SaleScripts {

	static void register(Map<String, StubServer.Script> shop) {
	}
}
