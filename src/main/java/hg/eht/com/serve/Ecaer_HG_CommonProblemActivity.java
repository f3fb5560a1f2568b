/*
 * Shows five fixed help topics as list rows, each with a hidden panel that holds one HTML answer,
 * and opens a row's answer when the row is tapped. The adapter's mPosition holds the last tapped
 * index, so each time getView builds or recycles a row it shows only that row's panel and hides
 * the rest. The click handler keeps mLastViewTag, the ViewHolder of the previously tapped row, and
 * finds that row again with findViewWithTag, which works because every row view carries its holder
 * as its tag. On each tap the handler marks the arrow, stores the position, animates the previous
 * row's panel and resets its arrow, saves the new tag, and then animates the new panel.
 */
package hg.eht.com.serve;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 常见回答
 */
public class Ecaer_HG_CommonProblemActivity extends ListActivity {
    RelativeLayout back_button;
    ListView listView;
    MyAdapter myAdapter;
    /**
     * Row titles, whose count sets getCount; title i is paired with the answer string at the same
     * index in getView, so item[0] goes with answer1.
     */
    String[] item = {"注册/退出账户","登录/修改密码","订单/退款", "报酬服务", "服务人员审核"};
    /**
     * Holder of the row tapped last, null until the first tap; because a holder stays with its row
     * view, it acts as a lookup key for that view among the list's children.
     */
    private ViewHolder mLastViewTag = null;
    /**
     * Arrow of the previously tapped row, reassigned on every click that still finds that row on
     * screen.
     */
    ImageView img_arrTag = null;

    /**
     * Html.fromHtml renders these strings, and it treats the embedded newlines and indentation as
     * plain whitespace, so only the b, p and br tags shape the layout.
     */
    String answer1 = "<font size=\"3\" ><b>Q：</b></font>\n" +
	"                        <font size=\\\"3\\\" ><b>如何使用手机注册账户？</b></font>\n" +
	"                        <p>第一步，进入E护通首页，点击“用户注册”或左上角“注册”；<br/>" +
	"第二步，输入手机号码，点击“发送验证码”填写短信验证码、设置密码、填写验证后点击注册；<br/>" +
	"第三步，按照页面提示，填写相关信息，点击“提交”即可完成注册。</p>\n" +
	"<br/>" +
	"                        <font size=\\\"3\\\" ><b>Q：</b></font>\n" +
	"                        <font size=\\\"3\\\" ><b>如何使用手机退出账户？</b></font>\n" +
	"                        <p>可以进入：【个人中心】-【设置】-【退出账户】，点击退出即可。</p>"+
	"<br/>" +
	"            <font size=\\\\\\\"3\\\\\\\" ><b>Q：</b></font>\n" +
	"                                    <font size=\\\\\\\"3\\\\\\\" ><b>一个手机号能注册多个账户吗？</b></font>\n"+
	"<br/><br/>" +
	"                                    不能，一个手机号只能注册一个用户。<br/>";

    String answer2 = "<font size=\"3\" ><b>Q：</b></font>\n" +
    "                        <font size=\\\"3\\\" ><b>同一台手机能登录两个账号吗？</b></font>\n" +
    "                        <p>不能，同一台手机只能登录一个有效账号。</p>\n" +
    "<br/>" +
    "                        <font size=\\\"3\\\" ><b>Q：</b></font>\n" +
	"                        <font size=\\\"3\\\" ><b>为什么点击登录或找回密码时提示“无此用户”？</b></font>\n" +
	"                        <p>登录名一般是常用邮箱地址或手机号，请您确认登录名填写是否正确。如还是有问题，请您说明问题，提供用户姓名、身份证号码、手机号，" +
		       "并提供错误页面截图，联系网站在线客服或发送到邮箱：support@helpdesk.example，我们会为您核实处理。</p>"+
	"<br/>" +
	"            <font size=\\\\\\\"3\\\\\\\" ><b>Q：</b></font>\n" +
	"                                    <font size=\\\\\\\"3\\\\\\\" ><b>如何修改密码？</b></font>\n" +
	"<br/>" +
	"                                    <br/>登录APP后，点击“个人中心“>”账号设置“>”修改密码” ，输入新旧密码即可。<br/>";
    String answer3 = "<font size=\"3\" ><b>Q：</b></font>\n" +
	"                        <font size=\\\"3\\\" ><b>用户下单后，我可以随时电话联系用户吗？</b></font>\n" +
	"<br/>" +
	"                        <br/>可以的，具体事项需与您的用户协商，包括退款、订单服务时间。<br/>";
    String answer4 = "<font size=\"3\" ><b>Q：</b></font>\n" +
	"                        <font size=\\\"3\\\" ><b>如何获得服务报酬？</b></font>\n" +
	"<br/>" +
	"                        <br/>登录APP，点击“个人中心”绑定支付宝账号或银行卡号，每次服务完成后，系统将自动结算您所获得的报酬，\n" +
	"每周二为固定提现日，您可以通过账户申请提现，系统将及时把相关报酬打入您所提供的支付宝账号或银行卡号。<br/>";
    String answer5 = "<font size=\"3\" ><b>Q：</b></font>\n" +
	"                        <font size=\\\"3\\\" ><b>注册后，是否需要审核？需要多久才能审核完毕？</b></font>\n" +
	"                        <p>注册后，我们的工作人员需要1-5个工作日完成审核，请耐心等待。</p>\n" +
	"<br/>" +
	"                        <font size=\\\"3\\\" ><b>Q：</b></font>\n" +
	"                        <font size=\\\"3\\\" ><b>需要审核哪些信息？如何审核？</b></font>\n" +
	"                        <p>需要护理人员上传相关身份信息、资质证书信息等，后台工作人员会根据提供的相关证件和国家部门核查，验证无误后即通过审核。</p>" +
	"<br/>"+
	"            <font size=\\\\\\\"3\\\\\\\" ><b>Q：</b></font>\n" +
	"                                    <font size=\\\\\\\"3\\\\\\\" ><b>如果不审核，能不能接单服务？</b></font>\n" +
	"<br/>" +
	"                                    <br/>不能，为了保证服务质量及用户的安全，如服务人员审核未通过，将不能上线接单、抢单、提供服务等<br/>";

    /**
     * Stored as the row's tag so that a recycled row reuses its answer container without another
     * lookup, and so the click handler can find the row by tag.
     */
    public static class ViewHolder {
        LinearLayout childrenLayout;

        public LinearLayout getChildrenLayout() {
            return childrenLayout;
        }

        public void setChildrenLayout(LinearLayout childrenLayout) {
            this.childrenLayout = childrenLayout;
        }
    }

    //自定义
    class MyAdapter extends BaseAdapter {

        /**
         * Index of the open row; the starting value -1 matches no position, so every panel starts
         * hidden.
         */
        private int mPosition = -1;

        public void setPosition(int position) {
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }

        @Override
        public int getCount() {
            return item.length;
        }

        @Override
        public Object getItem(int position) {
            return item[position];
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Any exception while binding is only printed, and the row view is still returned in
            // whatever state it reached.
            try {
                ViewHolder holder = null;
                View childView = null;
                ImageView img_arrows = null;
                // A new row is inflated and gets a fresh holder tag; a recycled row keeps the
                // holder it was given when it was first inflated.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.problem, null);
                    convertView.setBackgroundResource(R.color.white);
                    holder = new ViewHolder();//存放子布局的控件
                    holder.setChildrenLayout((LinearLayout) convertView.findViewById(R.id.Pchild_layout));
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // A recycled row still holds the answer view from its earlier binding, and this
                // clear stops answers piling up inside one panel.
                if (holder.getChildrenLayout().getChildCount() > 0) {
                    holder.getChildrenLayout().removeAllViews();
                }
                img_arrows = (ImageView) convertView.findViewById(R.id.img_arrows);
                TextView textView = (TextView) convertView.findViewById(R.id.problem_text);
                textView.setText(item[position]);
                // A fresh answer view is inflated on every bind, so it can be added to the
                // container that was just emptied.
                childView = LayoutInflater.from(getApplication()).inflate(R.layout.problem_text, null);
                TextView answerText = (TextView) childView.findViewById(R.id.text);
                // The position picks which answer string goes in; positions 0 to 4 cover all five
                // items, so every row gets text.
                if(position == 0){
                    answerText.setText(Html.fromHtml(answer1));
                }else if(position == 1){
                    answerText.setText(Html.fromHtml(answer2));
                }else if(position == 2){
                    answerText.setText(Html.fromHtml(answer3));
                }else if(position == 3){
                    answerText.setText(Html.fromHtml(answer4));
                }else if(position == 4){
                    answerText.setText(Html.fromHtml(answer5));
                }


                holder.getChildrenLayout().addView(childView);

                // This is the same container as holder.getChildrenLayout(), looked up again by id.
                LinearLayout layout_text = (LinearLayout) convertView.findViewById(R.id.Pchild_layout);

                // The panel is measured so that its measured height can be used as a negative
                // bottom margin when the panel is closed.
                int width = 470;
                int height = 0;
                layout_text.measure(width, height);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_text.getLayoutParams();
                // The open row gets a zero margin, a visible panel and the green arrow, and every
                // other row gets margin = -measuredHeight, GONE and the down arrow; for example,
                // after row 2 is tapped and the list scrolls, rebinding keeps row 2 open and rows
                // 0, 1, 3 and 4 closed.
                if (mPosition == position) {
                    params.bottomMargin = 0;
                    layout_text.setVisibility(View.VISIBLE);
                    img_arrows.setBackgroundResource(R.drawable.arrows_bottom_green_icon);
                } else {
                    params.bottomMargin = -layout_text.getMeasuredHeight();
                    layout_text.setVisibility(View.GONE);
                    img_arrows.setBackgroundResource(R.drawable.arrows_down_icon);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecaer__hg__common_problem);

        // getListView requires the content layout set just above to hold a ListView that uses
        // Android's standard list id.
        listView = getListView();
        myAdapter = new MyAdapter();
        listView.setAdapter(myAdapter);

        back_button = (RelativeLayout) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Works on the row views directly; the adapter's state only takes effect when rows are
        // next rebound.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View layout_text = view.findViewById(R.id.Pchild_layout);
                ImageView img_arrows = (ImageView) view.findViewById(R.id.img_arrows);

                // The arrow turns green right away, before any animation starts.
                img_arrows.setBackgroundResource(R.drawable.arrows_bottom_green_icon);

                // Recording the position makes later getView calls keep this row open; the adapter
                // is not notified, so rows already on screen keep their state until they are
                // rebound.
                myAdapter.setPosition(position);

                //清除上一个view状态
                if (mLastViewTag != null) {
                    // Returns null when no current child carries that holder, for example after
                    // its row has scrolled away; in that case the old row's panel and arrow are
                    // left alone.
                    View view2 = parent.findViewWithTag(mLastViewTag);
                    if (view2 != null) {
                        View lastPanel = view2.findViewById(R.id.Pchild_layout);
                        img_arrTag = (ImageView) view2.findViewById(R.id.img_arrows);

                        // Only a panel that is not GONE is animated here, and its arrow is reset
                        // to the down icon.
                        if (lastPanel != null && lastPanel.getVisibility() != View.GONE) {
                            ViewExpandAnimation tempAnimation = new ViewExpandAnimation(lastPanel);
                            lastPanel.startAnimation(tempAnimation);
                            img_arrTag.setBackgroundResource(R.drawable.arrows_down_icon);

                        }
                    }
                }
                // Saved after the old row is handled, so the next tap treats this row as the
                // previous one.
                mLastViewTag = (ViewHolder) view.getTag();

                // The listener's callbacks are empty, so nothing runs when the animation starts or
                // ends.
                ViewExpandAnimation tempAnimation = new ViewExpandAnimation(layout_text);
                tempAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                layout_text.startAnimation(tempAnimation);

            }
        });

    }


}
