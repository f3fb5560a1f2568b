/*
 * Lists a fixed array of four period strings through MyAdapter, and its back image finishes the
 * activity.
 */
package hg.eht.com.serve;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import factory.Orderinfo;

public class Ecaer_HG_ServeTypeActivity extends  ListActivity{
/**
 * This array is the whole data source: getCount returns its length, and getItem and getView index
 * into it.
 */
String[] time={"2015--2016","2015--2016","2015--2016","2015--2016",};
ImageView back;
Orderinfo orderinfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer__hg__serve_type);
		init();
	}
  public void init(){
	  setListAdapter(new MyAdapter());
	  back=(ImageView) findViewById(R.id.back);
	  back.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	});
  }
  class MyAdapter extends BaseAdapter{

	
		@Override
		public int getCount() {
			
			return time.length;
		}

		@Override
		public Object getItem(int position) {
			
			return time[position];
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows inflate servetime_item and keep an Orderinfo holding the time TextView as
			// their tag. Recycled rows reuse that tag, so findViewById runs once per row view. The
			// shared orderinfo field only holds the latest row.
			View view=convertView;
			if (view==null) {
				orderinfo=new Orderinfo();
				view=LayoutInflater.from(getApplicationContext()).inflate(R.layout.servetime_item,null);
				orderinfo.setTime((TextView) view.findViewById(R.id.time_text));
				
				view.setTag(orderinfo);
			}else{
				orderinfo=(Orderinfo) view.getTag();
			}
			orderinfo.getTime().setText(time[position]);
			return view;
		}
	  
	  
  }
}
