/*
 * Holds three TextView references, for type, name and time, behind plain getters and setters. It
 * only stores the views and never reads or writes their text.
 */
package factory;

import android.widget.TextView;

public class History {
    private TextView type_text;
    private TextView name_text;
    private TextView time_text;

    public TextView getType_text() {
        return type_text;
    }

    public void setType_text(TextView type_text) {
        this.type_text = type_text;
    }

    public TextView getName_text() {
        return name_text;
    }

    public void setName_text(TextView name_text) {
        this.name_text = name_text;
    }

    public TextView getTime_text() {
        return time_text;
    }

    public void setTime_text(TextView time_text) {
        this.time_text = time_text;
    }
}
