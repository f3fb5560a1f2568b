package factory;

import android.widget.TextView;

/**
 * Holds the time text view of one row of a fixed list.
 */
public class Orderinfo {
    private TextView time;

    public TextView getTime() {
        return time;
    }

    public void setTime(TextView time) {
        this.time = time;
    }
}
