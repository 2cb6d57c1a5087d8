package app.ui;

/**
 * Time spans used to size purchase periods.
 */
public final class DateUtils2 {

    private DateUtils2() {
    }

    public enum RelativeTimeUnit {
        DAY(24L * 60 * 60 * 1000),
        /** A calendar-independent month of 30 days. */
        MONTH(30L * 24 * 60 * 60 * 1000);

        private final long millis;

        RelativeTimeUnit(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }
    }
}
