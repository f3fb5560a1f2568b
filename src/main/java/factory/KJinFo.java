/*
 * Holds five TextView references, for area, B, S, grad and type, behind plain getters and setters;
 * it only stores the views and sets no text.
 */
package factory;

import android.widget.TextView;

public class KJinFo {
    private TextView area_text;
    private TextView B_text;
    private TextView S_text;
    private TextView grad_text;
    private TextView type_text;

    public TextView getType_text() {
        return type_text;
    }

    public void setType_text(TextView type_text) {
        this.type_text = type_text;
    }

    public TextView getGrad_text() {
        return grad_text;
    }

    public void setGrad_text(TextView grad_text) {
        this.grad_text = grad_text;
    }

    public TextView getS_text() {
        return S_text;
    }

    /**
     * Assigning without this. works here because the lowercase parameter name differs from the
     * field S_text, and the same holds for setB_text.
     */
    public void setS_text(TextView s_text) {
        S_text = s_text;
    }

    public TextView getB_text() {
        return B_text;
    }

    public void setB_text(TextView b_text) {
        B_text = b_text;
    }

    public TextView getArea_text() {
        return area_text;
    }

    public void setArea_text(TextView area_text) {
        this.area_text = area_text;
    }
}
