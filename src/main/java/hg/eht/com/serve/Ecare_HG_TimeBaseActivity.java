package hg.eht.com.serve;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import factory.FileUtil;

/**
 * Parent of the certification forms: the form behaviour of Ecare_HG_EditView plus the data of
 * the province/city/district picker, read from the data file shipped with the app
 * (assets/province_data.json), whose names FileUtil.MatchingProvince/MatchingCity turn into codes.
 */
public class Ecare_HG_TimeBaseActivity extends Ecare_HG_EditView {

	/** 所有省 */
	protected String[] mProvinceDatas;
	/** key - 省 value - 市 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** key - 市 value - 区 */
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	/** key - 区 value - 区的代码 */
	protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();

	/** 当前省的名称 */
	protected String mCurrentProviceName;
	/** 当前市的名称 */
	protected String mCurrentCityName;
	/** 当前区的名称 */
	protected String mCurrentDistrictName = "";
	/** 当前区的代码 */
	protected String mCurrentZipCode = "";

	/**
	 * 解析省市区的数据; the first province, its first city and district are the current ones.
	 */
	protected void initProvinceDatas() {
		try {
			JSONArray provinces = FileUtil.readProvinceData(this);
			mProvinceDatas = new String[provinces.length()];
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject province = provinces.getJSONObject(i);
				mProvinceDatas[i] = province.getString("name");
				JSONArray cities = province.getJSONArray("cities");
				String[] cityNames = new String[cities.length()];
				for (int j = 0; j < cities.length(); j++) {
					JSONObject city = cities.getJSONObject(j);
					cityNames[j] = city.getString("name");
					JSONArray districts = city.getJSONArray("districts");
					String[] districtNames = new String[districts.length()];
					for (int k = 0; k < districts.length(); k++) {
						JSONObject district = districts.getJSONObject(k);
						districtNames[k] = district.getString("name");
						mZipcodeDatasMap.put(districtNames[k], district.getString("code"));
					}
					mDistrictDatasMap.put(cityNames[j], districtNames);
				}
				mCitisDatasMap.put(mProvinceDatas[i], cityNames);
			}
			mCurrentProviceName = mProvinceDatas[0];
			mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[0];
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
			mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
