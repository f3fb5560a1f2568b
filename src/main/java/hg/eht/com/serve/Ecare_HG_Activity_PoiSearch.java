/*
 * Address search. The search button runs PlaceSearch.search for the typed text within cityName and
 * replaces places. MyAdapter then redraws from that list, and the no-result text appears when it
 * is empty. Tapping a row returns that place as RESULT_OK and closes the page; back returns
 * nothing.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.util.ArrayList;
import java.util.List;

import map.PlaceSearch;

/**
 * 搜索服务地址: the user types an address and picks one of the places found (in the city of the
 * "cityName" extra when given). The pick returns RESULT_OK with the place's text under both
 * "name" (read by Ecare_HG_MyServeActivity_Main_List) and "address" (read by
 * Ecare_HG_MyAddress_List), and its coordinates "locationX" (lng) and "locationY" (lat).
 */
public class Ecare_HG_Activity_PoiSearch extends E_caer_Hg_Activity {
	EditText search_text;
	TextView no_result_text;
	ListView poi_list;
	String cityName;
	/**
	 * Starts empty, so no rows show before the first search. Each search replaces the list object,
	 * which is why MyAdapter reads this field on every call.
	 */
	List<PlaceSearch.Place> places = new ArrayList<PlaceSearch.Place>();
	MyAdapter adapter = new MyAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_poi_search);
		init();
	}

	private void init() {
		// Null when the caller gives no city; it is passed to PlaceSearch.search as it is.
		cityName = getIntent().getStringExtra("cityName");
		search_text = (EditText) findViewById(R.id.search_text);
		no_result_text = (TextView) findViewById(R.id.no_result_text);
		poi_list = (ListView) findViewById(R.id.poi_list);
		poi_list.setAdapter(adapter);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				places = PlaceSearch.search(cityName, search_text.getText().toString());
				adapter.notifyDataSetChanged();
				// The hint is toggled on every search, so it hides again once a later search finds
				// places.
				no_result_text.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
		poi_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PlaceSearch.Place place = places.get(position);
				Intent data = new Intent();
				// Address then name, so address "A" and name "B" give "AB". The same text is
				// stored under both keys for the two callers.
				data.putExtra("name", place.address + place.name);
				data.putExtra("address", place.address + place.name);
				// Coordinates are returned as strings: X is longitude, Y latitude.
				data.putExtra("locationX", String.valueOf(place.lng));
				data.putExtra("locationY", String.valueOf(place.lat));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return places.size();
		}

		@Override
		public Object getItem(int position) {
			return places.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no id of their own, so the position serves as one.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A view is inflated only when none is recycled; both texts are refilled on every
			// call.
			if (convertView == null) {
				convertView = LayoutInflater.from(Ecare_HG_Activity_PoiSearch.this).inflate(R.layout.poi_search_item, null);
			}
			((TextView) convertView.findViewById(R.id.poi_name)).setText(places.get(position).name);
			((TextView) convertView.findViewById(R.id.poi_address)).setText(places.get(position).address);
			return convertView;
		}
	}
}
