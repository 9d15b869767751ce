// Stand-in for the app store's billing service (not rebuilt here): a purchase always answers
// unpaid. Only a test's own call to answerPaidForTest makes it answer paid.
package com.android.vending.billing;

import android.app.Activity;

public final class BillingService {
    private static boolean paid;

    private BillingService() {
    }

    public static boolean purchase(Activity activity, String productId) {
        return paid;
    }

    public static void answerPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }
}
