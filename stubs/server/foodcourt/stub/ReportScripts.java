package foodcourt.stub;

import java.util.Map;

/** Stand-in shop server: the scripts of reports and the close of a round (issue: report jobs). */
final class ReportScripts {

	static void register(Map<String, StubServer.Script> shop) {
	}
}
