package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of card types and cards: ready, active, expired, reset, closed (issue: cash-card jobs). */
final class CardScripts {

	static void register(Map<String, StubServer.Script> shop) {
	}
}
