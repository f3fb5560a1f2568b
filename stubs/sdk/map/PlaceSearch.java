/*
 * Stand-in for the map SDK's place (POI) search, an outside map service that cannot be had here.
 * It finds places whose name or address holds the typed words in a small fixed list of places
 * with their coordinates (lng, lat), within the city asked for (any city when none is given).
 * Nothing is sent anywhere.
 */
package map;

import java.util.ArrayList;
import java.util.List;

public class PlaceSearch {

	/** One place found: its name, street address, city and coordinates. */
	public static class Place {
		public final String name;
		public final String address;
		public final String city;
		public final double lng;
		public final double lat;

		Place(String name, String address, String city, double lng, double lat) {
			this.name = name;
			this.address = address;
			this.city = city;
			this.lng = lng;
			this.lat = lat;
		}
	}

	private static final Place[] PLACES = {
			new Place("人民广场", "上海市黄浦区人民大道120号", "上海市", 121.4737, 31.2304),
			new Place("上海博物馆", "上海市黄浦区人民大道201号", "上海市", 121.4757, 31.2284),
			new Place("瑞金医院", "上海市黄浦区瑞金二路197号", "上海市", 121.4684, 31.2117),
			new Place("上海市第一人民医院", "上海市虹口区海宁路100号", "上海市", 121.4846, 31.2475),
			new Place("徐家汇", "上海市徐汇区虹桥路1号", "上海市", 121.4374, 31.1951),
			new Place("中山公园", "上海市长宁区长宁路780号", "上海市", 121.4189, 31.2228),
			new Place("五角场", "上海市杨浦区淞沪路8号", "上海市", 121.5143, 31.3012),
			new Place("世纪公园", "上海市浦东新区锦绣路1001号", "上海市", 121.5514, 31.2155),
			new Place("天安门广场", "北京市东城区东长安街", "北京市", 116.3975, 39.9087),
			new Place("北京协和医院", "北京市东城区帅府园1号", "北京市", 116.4177, 39.9127),
	};

	/** The places of the city (part of its name, e.g. "上海"; null or "" for any) that match the words. */
	public static List<Place> search(String city, String words) {
		List<Place> found = new ArrayList<Place>();
		String w = words == null ? "" : words.trim();
		for (Place p : PLACES) {
			boolean inCity = city == null || city.length() == 0 || p.city.contains(city);
			if (inCity && w.length() > 0 && (p.name.contains(w) || p.address.contains(w))) {
				found.add(p);
			}
		}
		return found;
	}
}
