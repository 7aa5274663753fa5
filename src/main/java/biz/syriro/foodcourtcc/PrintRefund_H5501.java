/*
 * Reuses the bill printer's setup and hooks and replaces only the format family, the return screen
 * and the body, which prints one block for each refunded card row.
 */
package biz.syriro.foodcourtcc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prints a refund ticket on the H5501 terminal's built-in printer: the lines PrintRefundCash_ET
 * prints (format RUT58/RUT80). CashProcess starts it with the extras sCallFrom, sBillNo (the refund
 * doc no) and sDevice; it returns to CashProcess.
 */
public class PrintRefund_H5501 extends PrintBill_H5501 {

	@Override
	protected String docType() {
		return "RUT";
	}

	@Override
	protected Class<?> backTo() {
		return CashProcess.class;
	}

	/** Per card: the amount paid back. */
	@Override
	protected void printBody() {
		try {
			JSONArray jArray = getTicketRows("GetRefundTicket.php");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				printTicketHeader(c);
				// The received-amount label prints alone with an empty right column, and the card
				// line below it carries the refunded SaleAmount.
				printer.printColumns(rFormat.optString("ReceiptAmountText"), "");
				printer.printColumns("ID." + c.getString("CashID"), dfAmount.format(Float.valueOf(c.getString("SaleAmount"))));
				printer.printText(strUnderLine);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
