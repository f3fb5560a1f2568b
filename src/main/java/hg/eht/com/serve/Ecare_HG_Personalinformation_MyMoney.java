/*
 * Shows the signed-in user's balance and bank-card state, and routes taps to the details,
 * withdrawal and bank-card screens. On the first window focus it builds the loading and timeout
 * popups and starts a background GET keyed by the stored paramedic id. It then hands the outcome
 * to mHandler, which parses totalAmount, bindingBank and authStatus into fields and labels. The
 * worker thread writes jsonExchange before sending its message, and the handler reads it
 * afterwards. The click handler reads the bindingBank and authStatus fields the handler set, so
 * until a response arrives withdrawal is refused and the bank-card screens are blocked.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_Personalinformation_MyMoney extends Ecare_HG_EditView
          implements View.OnClickListener {
	  RelativeLayout back_button;// 返回按钮
	  LinearLayout money_details,take_money,btn_mybankcard;//零钱明细
	  TextView text_money,cardstatus_text;//零钱总额
	  JSONExchange jsonExchange;
	  UserClass userClass;
	  /**
	   * Starts at 0, so the label reads unbound and withdrawal is refused until the response
	   * handler sets it.
	   */
	  int bindingBank = 0;//判断银行卡绑定 1为绑定其他为未绑定
	  String amount;
	  /**
	   * Defaults to 0, which the bank-card click treats like -1 and 2, so the card screens stay
	   * blocked until a response sets another value.
	   */
	  int authStatus;
	  // 超时后点击重新加载
	  private View.OnClickListener updateListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The retry from the timeout popup runs only when the connectivity check passes;
				// it reshows the loading dialog and repeats the same request as the first load.
				if(JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_MyMoney.this, findViewById(R.id.title_list))){
					Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
					new Thread(new SubmitThread()).start();
				}
			}
		};
	  
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_ecare_hg_mymoney);// 加载布局
			init();
		}
		@Override  
		public void onWindowFocusChanged(boolean hasFocus) {  
		  if(hasFocus){  
			  // Dialog stays non-null after the first load, so later focus gains, such as
			  // returning from the withdrawal screen, do not fetch again.
			  if(Dialog == null){
				if(JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_MyMoney.this, findViewById(R.id.title_list))){	
					// The request URL ends with this id, so no request starts without it.
					if(userClass.getParamedicId() != null) {	
						Dialog = new MainDiaLogPopupwindow(Ecare_HG_Personalinformation_MyMoney.this);
						 mTimeout = new loadingTimeoutPopupwindow(Ecare_HG_Personalinformation_MyMoney.this, updateListener);
						 Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
						 new Thread(new SubmitThread()).start();
					}
				}
			}	
		  }  
		}
		private void init() {
			//初始化
			back_button = (RelativeLayout) findViewById(R.id.back_button);
			money_details = (LinearLayout) findViewById(R.id.money_details);
			take_money = (LinearLayout) findViewById(R.id.take_money);
			btn_mybankcard = (LinearLayout) findViewById(R.id.btn_mybankcard);
			cardstatus_text = (TextView) findViewById(R.id.cardstatus_text);
			text_money = (TextView) findViewById(R.id.text_money);
			//添加事件
			back_button.setOnClickListener(this);
			money_details.setOnClickListener(this);
			take_money.setOnClickListener(this);
			btn_mybankcard.setOnClickListener(this);
			try {
				serveSqliteCRUD instance = new serveSqliteCRUD(getApplicationContext());
				userClass = instance.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
		    // At this point bindingBank still holds its initial 0, so this always sets the unbound
		    // label; a value other than 0 or 1 would leave the text unchanged.
		    switch (bindingBank) {
			case 0:
				cardstatus_text.setText("未绑定");
				break;
			case 1:
				cardstatus_text.setText("已绑定");
				break;
			}
			//刷新重新加载数据
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// The loading dialog is dismissed for both message kinds before the outcome is
					// handled.
					Dialog.dismiss();
					switch (msg.what) {
					case 1:
						try {
							if (jsonExchange.ErrorCode == 0) {// 全部获取数据成功
								JSONObject jsonObj = new JSONObject(
										jsonExchange.Message);
								  // The payload nests the fields under "result", e.g.
								  // {"result":{"totalAmount":..,"bindingBank":1,"authStatus":1}}
								  // gives bindingBank 1 and the bound label.
								  JSONObject jsonObject = new JSONObject(jsonObj.get("result").toString()); 
								  amount = jsonObject.get("totalAmount").toString();
								  // A non-numeric bindingBank or authStatus throws into the catch
								  // below before text_money is set, so the balance text stays
								  // unchanged even though amount was already stored.
								  bindingBank = Integer.parseInt(jsonObject.get("bindingBank").toString());
								 authStatus  =  Integer.parseInt(jsonObject.get("authStatus").toString());
								
								 text_money.setText(FileUtil.formatPrice(amount));
								 switch (bindingBank) {
									case 0:
										bindingBank = 0;
										cardstatus_text.setText("未绑定");
										break;
									case 1:
										bindingBank = 1;
										cardstatus_text.setText("已绑定");
										break;
									}
							} else {
								Toast.makeText(getApplicationContext(),
										jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 2:
						// Message 2 comes from a false State or from any exception in the worker,
						// and the timeout popup's retry button runs updateListener.
						mTimeout.showAsDropDown(findViewById(R.id.title_list));
						break;
					}
				}
			};
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_button:
				finish();
				break;
			case R.id.money_details:
				Intent intent = new Intent(Ecare_HG_Personalinformation_MyMoney.this, Ecare_HG_Personalinformation_MyMoneyDetails.class);
				startActivity(intent);
				break;
			case R.id.take_money:
					if(bindingBank == 1){
						Intent intents = new Intent(Ecare_HG_Personalinformation_MyMoney.this, Ecare_HG_Personalinformation_TakeMyMoney.class);
						// The formatted text shown on screen is passed on, not the raw amount
						// string.
						intents.putExtra("money", text_money.getText().toString());
						startActivity(intents);
					}else{
						Toast.makeText(getApplicationContext(), "请先绑定银行卡。", Toast.LENGTH_SHORT).show();
					}
				break;
			case R.id.btn_mybankcard:
				// authStatus -1, 0 or 2 blocks both card screens; any other value opens the bind
				// screen for bindingBank 0 or the query screen for 1, and other bindingBank values
				// do nothing.
				if(authStatus == -1 || authStatus == 2 ||authStatus == 0 ){
					Toast.makeText(getApplicationContext(), "请先通过实名认证再来绑定银行卡。", Toast.LENGTH_SHORT).show();
				}else{
					 switch (bindingBank) {
					case 0:
						Intent intent_bindcard = new Intent(Ecare_HG_Personalinformation_MyMoney.this, Ecaer_HG_BinderCardActivity.class);
						startActivity(intent_bindcard);
						break;
					case 1:
						Intent intent_querybindcard = new Intent(Ecare_HG_Personalinformation_MyMoney.this,  Ecaer_HG_QueryCardStatusActivity.class);
						startActivity(intent_querybindcard);
						break;
					}
				}
				break;
			}
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes the screen and returns false instead of passing the key on.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				finish();
				return false;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		}
		
		public class SubmitThread implements Runnable {

			@Override
			public void run() {
				try {
					// Runs off the UI thread; the result goes into the shared jsonExchange field.
					// A true State sends message 1, while a false State or any exception sends
					// message 2.
					jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)+"service/paramedic/"+userClass.getParamedicId());
					if(jsonExchange.State == true){
						Message msg = new Message();
		               	msg.what = 1;
		               	mHandler.sendMessage(msg);	
					}else if(jsonExchange.State == false){
						Message msg = new Message();
		               	msg.what = 2;
		               	mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
		         	Message msg = new Message();
				   	msg.what = 2;
				    mHandler.sendMessage(msg);
				}
			}
		}
}
