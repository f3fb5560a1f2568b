/*
 * Holds references to one set of Android widgets (text views, a relative layout and a button) so
 * code that builds or fills a view can look them up once and reach them again later through plain
 * getters and setters, with no logic of its own.
 */
package factory;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VIewHoler {
   private TextView adress;
   private TextView name;
   private TextView sex;
   private TextView age;
   /**
    * A TextView like the others; nothing here parses or formats the time it shows, so whoever
    * fills it supplies the text.
    */
   private TextView starttime;
   private TextView status;//服务状态

    private TextView phone;
   /**
    * Unlike its neighbours this is a RelativeLayout, not a TextView, so callers reach a container
    * here and would attach click handling or children to it rather than text.
    */
   private RelativeLayout callphone;
    /**
     * The only Button held, so it is the one widget here that callers can give a click listener to
     * as a button.
     */
    private Button check_bnt;
    private TextView type;
    private  TextView test_list;
    public TextView getStarttime() {
        return starttime;
    }

    public void setStarttime(TextView starttime) {
        this.starttime = starttime;
    }

    public RelativeLayout getCallphone() {
        return callphone;
    }

    public void setCallphone(RelativeLayout callphone) {
        this.callphone = callphone;
    }

    public Button getCheck_bnt() {
        return check_bnt;
    }

    public void setCheck_bnt(Button check_bnt) {
        this.check_bnt = check_bnt;
    }

    public TextView getType() {
        return type;
    }

    public void setType(TextView type) {
        this.type = type;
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

    public TextView getAge() {
        return age;
    }

    public void setAge(TextView age) {
        this.age = age;
    }

    public TextView getAdress() {
        return adress;
    }

    public void setAdress(TextView adress) {
        this.adress = adress;
    }

    public TextView getStatus() {
        return status;
    }

    public void setStatus(TextView status) {
        this.status = status;
    }

    public TextView getPhone() {
        return phone;
    }

    public void setPhone(TextView phone) {
        this.phone = phone;
    }

    public TextView getTest_list() {
        return test_list;
    }

    public void setTest_list(TextView test_list) {
        this.test_list = test_list;
    }

}
