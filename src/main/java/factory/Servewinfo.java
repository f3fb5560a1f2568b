/*
 * Holds view references for one service entry: TextViews for name, sex, desired and time, and a
 * Button for monad, each behind a plain getter and setter. monad is the one field typed as Button.
 */
package factory;

import android.widget.Button;
import android.widget.TextView;

public class Servewinfo {
    private TextView name;
    private TextView sex;
    private TextView desired;//服务项目
    private Button monad;//货币
    private TextView time;

    public TextView getTime() {
        return time;
    }

    public void setTime(TextView time) {
        this.time = time;
    }

    public TextView getName() {
        return name;
    }

    public void setName(TextView name) {
        this.name = name;
    }

    public TextView getSex() {
        return sex;
    }

    public void setSex(TextView sex) {
        this.sex = sex;
    }

    public TextView getDesired() {
        return desired;
    }

    public void setDesired(TextView desired) {
        this.desired = desired;
    }

    public Button getMonad() {
        return monad;
    }

    public void setMonad(Button monad) {
        this.monad = monad;
    }
}
