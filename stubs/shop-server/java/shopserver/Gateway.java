package shopserver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the bank's payment gateway that PayRequest's "link" points at. Its page only
 * names the payment; nobody pays here. A payment's result is "Failed" unless a test has put its
 * RefId in {@link #paidRefIds} ("Payed"), or cancelled it ("Canceled"). The first result settles
 * the payment on the server: a paid order is booked with pay status 1, a failed one with 0, a
 * paid credit increase adds to the user's credit.
 */
public final class Gateway {
    public static final String LINK = "https://shop-app.example/gateway";
    /** RefIds a test marks as paid; emptied by ShopServer.reset(). */
    public static final Set<String> paidRefIds = Collections.synchronizedSet(new HashSet<>());

    private Gateway() {
    }

    /** The result the browser brings back to PayActivity (extra "result") for refId. */
    public static String result(String refId) {
        return settle(refId, paidRefIds.contains(refId) ? "Payed" : "Failed");
    }

    /** The user backed out of the gateway: "Canceled", nothing booked. */
    public static String cancel(String refId) {
        return settle(refId, "Canceled");
    }

    private static String settle(String refId, String result) {
        synchronized (Shop.LOCK) {
            Shop.Payment p = Shop.payments.get(refId);
            if (p == null)
                return "Failed";
            if (p.result != null)
                return p.result;
            p.result = result;
            if (p.store == null) {
                if (result.equals("Payed"))
                    Shop.users.get(p.username).credit += p.amount;
            } else if (!result.equals("Canceled")) {
                Shop.addOrder(p.username, p.store, p.products, p.amount, result.equals("Payed") ? "1" : "0",
                        p.province, p.city, p.area, p.location, p.phone);
            }
            return result;
        }
    }

    /** The page the WebView's POST (RefId, MobileNo) gets. */
    static String page(Map<String, String> form) {
        synchronized (Shop.LOCK) {
            Shop.Payment p = Shop.payments.get(form.get("RefId"));
            String what = p == null ? "پرداختی با این شناسه نیست." : "مبلغ: " + p.amount + " تومان";
            return "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>درگاه پرداخت</title></head>"
                    + "<body><h2>درگاه پرداخت (جایگزین آزمایشی)</h2><p>" + what + "</p><p>شناسه: " + form.get("RefId")
                    + "</p></body></html>";
        }
    }
}
