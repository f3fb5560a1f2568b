/*
 * A dialog that shows the dialog_loading layout, can put caller-given text into its view with id
 * text, ignores the back key, and darkens the screen behind it by half.
 */
package factory;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import hg.eht.com.serve.R;

public class LoadingProgress extends Dialog {

    /**
     * Stays null with the two-argument constructor, which tells onCreate to keep the layout's own
     * text.
     */
    String Text = null;
    public LoadingProgress(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * text replaces that of the view with id text. With the other constructor the layout's
     * own text stays.
     */
    public LoadingProgress(Context context, int theme, String text) {
        super(context, theme);
        this.Text =text;
    }

    /**
     * The layout must be set before findViewById can find the text view. The dim amount takes
     * effect only together with FLAG_DIM_BEHIND.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_loading);
        if (Text != null){
            TextView text = (TextView) findViewById(R.id.text);
            text.setText(Text);
        }
        setCancelable(false);//返回键不可用
        //控制屏幕黑暗度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.5 lies halfway between 0, no dimming, and 1, fully dark.
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
