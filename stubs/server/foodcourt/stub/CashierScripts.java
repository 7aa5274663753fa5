package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of the cashier: card info, refill, refund, doc numbers, tickets, printers, doc formats, scanner (issue: cashier jobs). */
final class CashierScripts {

	static void register(Map<String, StubServer.Script> shop) {
	}
}
