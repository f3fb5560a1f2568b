/*
 * Carries a single string token with its accessor pair, plus nested constants naming a column and
 * a table.
 */
package factory;

import android.provider.BaseColumns;

public class serve {
    private String servetoken;

    public String getServetoken() {
        return servetoken;
    }

    public void setServetoken(String servetoken) {
        this.servetoken = servetoken;
    }

    /**
     * A non-static inner class, but its fields are compile-time constants, so callers can read
     * them without any instance.
     */
    public class serveMetaData implements BaseColumns {
        public static final String USER_NAME = "servetoken";
        public static final String USER_TABLE = "servechatroom";
    }
}
