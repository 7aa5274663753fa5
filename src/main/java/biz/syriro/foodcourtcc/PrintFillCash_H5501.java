/*
 * Overrides the two hooks and the body of the bill printer, so the same printer setup, owner
 * lookup, logo and format flags apply to every refill row returned for the ticket.
 */
package biz.syriro.foodcourtcc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prints a refill (top-up) ticket on the H5501 terminal's built-in printer: the lines
 * PrintFillCash_ET prints (format RFT58/RFT80). CashProcess starts it with the extras sCallFrom,
 * sBillNo (the refill doc no) and sDevice; it returns to CashProcess.
 */
public class PrintFillCash_H5501 extends PrintBill_H5501 {

	@Override
	protected String docType() {
		return "RFT";
	}

	@Override
	protected Class<?> backTo() {
		return CashProcess.class;
	}

	/** Per card: balance before, the top-up, and the balance now usable. */
	@Override
	protected void printBody() {
		try {
			JSONArray jArray = getTicketRows("GetFillCashTicket.php");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				printTicketHeader(c);
				// Example: a balance of 40 and a top-up of 60 print 40.00 beside the card ID,
				// 60.00 under the received-amount label and 100.00 under the change label.
				float fltSaleAmount = Float.valueOf(c.getString("SaleAmount"));
				float fltBalanceAmount = Float.valueOf(c.getString("BalanceAmount"));
				printer.printColumns("ID." + c.getString("CashID"), dfAmount.format(fltBalanceAmount));
				printer.printColumns(rFormat.optString("ReceiptAmountText"), dfAmount.format(fltSaleAmount));
				printer.printColumns(rFormat.optString("ChangeAmountText"), dfAmount.format(fltBalanceAmount + fltSaleAmount));
				printer.printText(strUnderLine);
			}
		} catch (JSONException e) {
			// A failure stops at the row it reaches; rows already printed stay on the paper.
			e.printStackTrace();
		}
	}
}
