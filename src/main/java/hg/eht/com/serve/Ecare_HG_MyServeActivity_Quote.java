/*
 * Edits the price a caregiver charges for one service item. onCreate builds the screen from the
 * launching Intent: item name and id, reference price, yesterday's average and, when editing an
 * existing item, the stored quote and its id. Saving checks the typed quote against a range of 1
 * to three times the reference price. It then shows a progress popup and runs saveServerThread off
 * the UI thread, which posts JSON to either the add or the updateQuote endpoint. The thread stores
 * the reply in jsonExchange and signals mHandler, which dismisses the popup and reports the
 * outcome on the UI thread. The open switch and the quote field drive each other through isAdd and
 * the save button's enabled state.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.util.HashMap;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

/**
 * Dialog and mHandler come from E_caer_Hg_Activity; both must be set in onCreate before
 * saveServerThread runs, since the thread and the handler use them.
 */
public class Ecare_HG_MyServeActivity_Quote extends E_caer_Hg_Activity{

    /**
     * 我的服务报价界面
     */
    TextView  title_text,quote_show_text;//标题 显示昨日报价
    EditText today_quote_text;//输入今日报价
    Button btn_save;
    LinearLayout show_view;
    CheckBox aSwitch;
    /**
     * True when the item is new and must be created with the add endpoint; false when an existing
     * quote, identified by quoteId, is updated.
     */
    boolean nowAdd;
    String money;
    String itemId,quoteId,itemName,locationX,locationY,referencePrice;
    /**
     * Whole-number part of the formatted reference price, e.g. "80" from "80.00"; it stays null
     * when no reference price was passed, which makes every save attempt fail to parse and do
     * nothing.
     */
    String str;
    UserClass  userClass;
    HashMap<String,Object>  mMap= new HashMap<String,Object>();
    /**
     * Replaced by the background thread with the server reply; the handler reads ErrorCode and
     * ErrorMessage from it only after the thread's message arrives.
     */
    JSONExchange jsonExchange = new JSONExchange();
    /**
     * Sent to the server as isOpen; set by the switch and the text watcher and then overwritten
     * from the Intent extra, defaulting to 0.
     */
    int isAdd = 1;//1为开关打开 ，0为开关关闭

@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        setContentView(R.layout.activity_ecare_hg_my_serve_quote);
        Dialog = new MainDiaLogPopupwindow(Ecare_HG_MyServeActivity_Quote.this);

        init();
    }

    private void init() {
        try {
            referencePrice =  getIntent().getStringExtra("referencePrice");
            if(referencePrice != null){
                // 去掉参考价的小数部分
                str  = FileUtil.formatPrice(referencePrice).substring(0,FileUtil.formatPrice(referencePrice).lastIndexOf("."));
            }
            findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.btn_right_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Ecare_HG_MyServeActivity_Quote.this,E_care_HG_WebActivity.class);
                    intent.putExtra("title",itemName);
                    intent.putExtra("itemId",itemId);
                    startActivity(intent);
                }
            });
            btn_save = (Button)findViewById(R.id.save_button);

            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    ImageFactory.animateClickView(view, new ImageFactory.ClickAnimation() {
                        @Override
                        public void onClick(View clickView) {

                            try {
                                // 报价上限为参考价的3倍
                                int maxQuote = Integer.parseInt(str)*3;
                                // A blank or non-numeric field throws here and is swallowed by the
                                // catch below, so the tap has no visible effect. With str "80",
                                // the quote must lie between 1 and 240.
                                int quote = Integer.parseInt(today_quote_text.getText().toString());
                                if (quote < 1) {
                                    Toast.makeText(getApplicationContext(), "您输入的报价不能小于1", Toast.LENGTH_SHORT).show();
                                } else if (quote > maxQuote) {
                                    Toast.makeText(getApplicationContext(), "您输入的报价过高", Toast.LENGTH_SHORT).show();
                                } else if (today_quote_text.getText().length() != 0) {
                                    if(Integer.parseInt(today_quote_text.getText().toString())<=0){
                                        Toast.makeText(getApplicationContext(), "输入金额必须大于0", Toast.LENGTH_SHORT).show();
                                    }else {
                                        // The popup stays up until mHandler dismisses it in
                                        // response to the thread's message.
                                        Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                                        new Thread(new saveServerThread()).start();
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    });

                }
            });
            aSwitch = (CheckBox)findViewById(R.id.open);
            // Every toggle updates isAdd and the switch image. If the field already holds text, it
            // also re-enables or disables save according to whether that text parses to a positive
            // number.
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked){
                        isAdd = 1;
                        aSwitch.setBackgroundResource(R.drawable.open);
                    }else {
                        isAdd = 0;
                        aSwitch.setBackgroundResource(R.drawable.off);
                    }

                    if(today_quote_text.getText().toString().length()>0) {
                        if(Integer.parseInt(today_quote_text.getText().toString())>0) {
                            btn_save.setEnabled(true);
                            btn_save.setBackgroundResource(R.drawable.e_button_style);
                        }else {
                            btn_save.setEnabled(false);
                            btn_save.setBackgroundResource(R.drawable.e_button_disable_style);
                        }
                    }

                }
            });


            aSwitch.setChecked(true);

            itemName = getIntent().getStringExtra("itemName");
            show_view = (LinearLayout) findViewById(R.id.show_view);
            title_text = (TextView) findViewById(R.id.title_text);
            title_text.setText(itemName);
            quote_show_text = (TextView) findViewById(R.id.quote_show_text);
            today_quote_text = (EditText) findViewById(R.id.today_quote_text);
            today_quote_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Typing any text turns the offer back on, so a user who enters a price cannot
                    // save it while the switch is off; clearing the field disables save.
                    if (today_quote_text.getText().length() > 0) {
                        aSwitch.setChecked(true);
                        isAdd = 1;
                        btn_save.setEnabled(true);
                        btn_save.setBackgroundResource(R.drawable.e_button_style);
                    } else {
                        btn_save.setEnabled(false);
                        btn_save.setBackgroundResource(R.drawable.e_button_disable_style);
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            nowAdd = getIntent().getBooleanExtra("nowAdd", false);

            isAdd = getIntent().getIntExtra("isAdd", 0);
            // The item id arrives as an int, defaulting to 1, but is kept as a string because that
            // is what the JSON body sends.
            itemId = ""+getIntent().getIntExtra("itemId", 1);


            serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
            userClass = sqliteCRUD.query();
            String yesterdayAvgPrice = getIntent().getStringExtra("yesterdayAvgPrice");
            // Only the part before the last dot is parsed, e.g. "12345.00" gives 12345. A missing
            // extra or a value without a dot throws into the outer catch, which closes the screen.
            int avgPrice = Integer.parseInt(yesterdayAvgPrice.substring(0,yesterdayAvgPrice.lastIndexOf(".")));
            // With no average recorded yesterday, the reference price is shown instead. Otherwise
            // the amount is shown divided by 100 with integer division, e.g. 12345 becomes 123.
            if (avgPrice == 0) {
                quote_show_text.setText(str);
            } else {
                quote_show_text.setText("" + avgPrice / 100);
            }
            if (!nowAdd) {
                money =  getIntent().getStringExtra("money");

                // Stored money is in hundredths, so "5000" shows as 50. Setting the text fires the
                // watcher, which switches the offer on.
                today_quote_text.setText("" + Integer.parseInt(money) / 100);

                quoteId = getIntent().getStringExtra("quoteId");
                locationX = getIntent().getStringExtra("locationX");
                locationY = getIntent().getStringExtra("locationY");


                // The quote text above turned the switch on: restore the item's own state.
                if (getIntent().getIntExtra("isAdd", 0) == 1) {
                    aSwitch.setChecked(true);
                }else {
                    aSwitch.setChecked(false);
                }
                // A positive "quote" extra takes precedence over the value derived from money and
                // is shown as given, without dividing by 100.
                if(getIntent().getIntExtra("quote",0) > 0){
                    today_quote_text.setText("" + getIntent().getIntExtra("quote",0));
                }
            }

            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Dialog.dismiss();
                    // what 0 means the request completed and the reply holds an error code; what 1
                    // covers a failed request or any exception while building or sending it.
                    switch (msg.what) {
                        case 0: {
                            if (jsonExchange.ErrorCode == 0) {

                                Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent();
                                intent.setClass(Ecare_HG_MyServeActivity_Quote.this, Ecare_HG_MyServeActivity_Main_List.class);
                                intent.putExtra("exit", true);
                                // CLEAR_TOP makes the list activity come back to the top of the
                                // stack, closing this screen; the "exit" extra is passed along to
                                // it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent, 0);
                            } else {

                                Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 1: {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();

                            break;
                        }

                        default:
                            break;

                    }
                }

            };


        }catch (Exception e){
            // A missing extra or an unparsable price leaves the screen unable to save: say so and
            // close it.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    public class saveServerThread implements Runnable {
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isOpen", isAdd);
                jsonObject.put("itemId", itemId);
                // The entered price is scaled to hundredths before sending, e.g. "50" becomes
                // 5000.0, matching the money extra that is divided by 100 on load.
                jsonObject.put("quote",Float.parseFloat(today_quote_text.getText().toString().trim()) * 100);


                // A new item also needs the caregiver id from the local user record and the item
                // name; an update identifies the existing quote by quoteId alone.
                if (nowAdd) {
                    jsonObject.put("paramedicId",userClass.getParamedicId());
                    jsonObject.put("itemName", itemName);
                    jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/serviceItem/add", jsonObject);
                } else {
                    jsonObject.put("quoteId", quoteId);
                    jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/serviceItem/updateQuote", jsonObject);
                }

                // A false State signals a transport failure (message 1). A true State still lets
                // the handler distinguish server-side errors through ErrorCode.
                if (jsonExchange.State) {
                    msg.what = 0;
                } else if (jsonExchange.State == false) {
                    msg.what = 1;
                }
            } catch (Exception e) {
                msg.what = 1;
            }
            // The message is always sent, including after an exception, so the progress popup is
            // always dismissed.
            mHandler.sendMessage(msg);
        }
    }

}
