/*
 * Holds one expired-card row, with its display texts and the mutable fldBox tick flag that the
 * adapter's checkbox writes and getBox reads.
 */
package biz.syriro.foodcourtcc;

import android.graphics.Bitmap;

public class ExpireCardFields {
    String fldCashID;
    String fldCashName;
    String fldDescription;
    String fldExpireDate;
    String fldRefundable;
    String fldBalance;
    /**
     * ExpireCard always passes null here.
     */
    Bitmap fldImage;
    /**
     * True when the row is ticked for reset.
     */
    boolean fldBox;

    ExpireCardFields(String sCashID, String sCashName, String sDescription, String sExpireDate, String sRefundable, String sBalance,
                     Bitmap sImage, boolean sBox) {
        fldCashID = sCashID;
        fldCashName = sCashName;
        fldDescription = sDescription;
        fldExpireDate = sExpireDate;
        fldRefundable = sRefundable;
        fldBalance = sBalance;
        fldImage = sImage;
        fldBox = sBox;
    }
}
