package shopserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the SMS sender: nothing is sent; each text "sent" to a phone (verification codes,
 * entry info) is kept in {@link #sent} for a run or a test to read, and printed to stdout.
 */
public final class Sms {
    /** {phone, text} in the order sent; emptied by ShopServer.reset(). */
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<>());

    private Sms() {
    }

    static void send(String phone, String text) {
        sent.add(new String[]{phone, text});
        System.out.println("[sms stand-in] to " + phone + ": " + text.replace('\n', ' '));
    }

    /** The last text sent to phone, or null. */
    public static String lastTo(String phone) {
        synchronized (sent) {
            for (int i = sent.size() - 1; i >= 0; i--)
                if (sent.get(i)[0].equals(phone))
                    return sent.get(i)[1];
        }
        return null;
    }
}
