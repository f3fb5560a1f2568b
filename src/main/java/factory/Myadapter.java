/*
 * Feeds a list view with hospital rows taken from a list of maps. Each row uses the
 * locationn_choose layout and fills three text views from the keys hospitalName, hospitalLevel,
 * hospitalRank and hospitalAddress. The name and address pass through FileUtil.ToSBC before they
 * are shown.
 */
package factory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hg.eht.com.serve.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Myadapter extends BaseAdapter {
    /**
     * The constructor replaces this empty list with the caller's own list object, not a copy.
     */
    private ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
    private LayoutInflater inflater;
    Context ct;

    public Myadapter(Context ct, ArrayList<HashMap<String, Object>> listMap) {
        this.mListMap = listMap;
        this.ct = ct;
        // 从所在的context中，得到一个inflater
        inflater = (LayoutInflater) ct
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    @Override
    public int getCount() {
        return mListMap.size();
    }


    /**
     * Returning false makes the list ask isEnabled for each position, which this class leaves at
     * BaseAdapter's default of true.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Object getItem(int i) {
        return mListMap.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // If a key is missing, get returns null and toString throws. The catch swallows that, and
        // the row is returned partly filled.
        try {
            // A recycled row is reused as it is; only a fresh row is inflated, with no parent.
            if (convertView == null) {
                // 实例化出要显示的view
                convertView = inflater.inflate(R.layout.locationn_choose,
                        null);
            }
            TextView hospital_name =(TextView)convertView.findViewById(R.id.hospital_name);
            TextView hospital_grade =(TextView)convertView.findViewById(R.id.hospital_grade);
            TextView adress_text =(TextView)convertView.findViewById(R.id.adress_text);

             hospital_name.setText(FileUtil.ToSBC(mListMap.get(position).get("hospitalName").toString()));
             // Level and rank are joined with no separator, so level "3" and rank "A" show as
             // "3A".
             hospital_grade.setText(mListMap.get(position).get("hospitalLevel").toString()+mListMap.get(position).get("hospitalRank").toString());
             adress_text.setText(FileUtil.ToSBC(mListMap.get(position).get("hospitalAddress").toString()));
        } catch (Exception ex) {

        }
        return convertView;
    }
}
