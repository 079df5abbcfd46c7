/**
 * Stand-in for the SMS billing SDK that TreasureShop drives. It sends no message and always
 * answers unpaid. status, as TreasureShop reads it: 1 success, 2 or 3 failure, 4 in progress.
 */
public class PayTask implements Runnable {
    public static String prefix;
    public static String suffix;
    public static int status;
    /** Only test code sets this; when true, each task reports success. */
    public static boolean paid;

    public PayTask() {
        status = 4;
    }

    public void run() {
        if (paid) {
            status = 1;
        } else {
            status = 2;
        }
    }
}
