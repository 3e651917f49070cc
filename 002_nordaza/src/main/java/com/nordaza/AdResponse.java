/*
 * Parses a JSON ad reply into AdItem records and fills URL templates from the stored ad. The
 * String constructor parses at once, and the boolean constructor builds an empty reply marked
 * failed. parseAds reads the "ads" array and returns as soon as one entry is stored, so ads holds
 * zero or one item. Each get*Urls method passes one list of that item through replaceMacros and
 * gets back a fresh list, or returns null when ads is empty.
 */
package com.nordaza;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponse {
	/**
	 * One ad entry. Equality and hashing use only adSlotId, so ads.contains in parseAds treats two
	 * entries with the same slot as duplicates.
	 */
	public static final class AdItem {
		public int adSlotId;
		public String pageUrl;
		public String videoUrl;
		public String videoName;
		public String webTemplate;
		public String webResource;
		public String deepUrl;
		public String videoFile;
		public int videoDuration;
		public int videoControl;
		public int videoSkip;
		public int expired;
		public List<String> videoExposureUrls;
		public List<String> imageExposureUrls;
		public List<String> imageClickUrls;
		public List<String> actionUrls;
		public List<String> clickUrls;
		public String videoImage;
		public String logoUrl;
		public int logoPosition; // 9 = no logo
		public Bitmap bitmap;

		/**
		 * Every URL list starts empty, so an AdItem built outside parseAds can still go through
		 * replaceMacros, which iterates the list.
		 */
		public AdItem() {
			videoExposureUrls = new ArrayList<String>();
			imageExposureUrls = new ArrayList<String>();
			imageClickUrls = new ArrayList<String>();
			actionUrls = new ArrayList<String>();
			clickUrls = new ArrayList<String>();
			logoPosition = 0;
		}

		@Override
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ad_id ").append(adSlotId).append(" vender_id  product_id ")
					.append(0)
					.append(" v_name ").append(videoName).append("web_temp ")
					.append(webTemplate).append(" web_res ").append(webResource)
					.append(" deep_url ").append(deepUrl).append(" v_file ")
					.append(videoFile).append(" v_duration ")
					.append(videoDuration).append(" v_control ")
					.append(videoControl);

			return sb.toString();
		}

		@Override
		public final int hashCode() {
			// Only the slot id feeds the hash, matching equals; for adSlotId 5 the result is 31 *
			// 1 + 5 = 36.
			final int prime = 31;
			int result = 1;
			result = prime * result + adSlotId;
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AdItem other = (AdItem) obj;
			if (adSlotId != other.adSlotId)
				return false;

			return true;
		}

	}

	/**
	 * Holds at most one item, and the getters read only index 0.
	 */
	public List<AdItem> ads;
	/**
	 * Stays null when the reply was empty, could not be parsed, or had no "ads" key, and also for
	 * the boolean constructor.
	 */
	public JSONArray adsJson;

	/**
	 * Only the boolean constructor sets this; the String constructor leaves it false even when
	 * parsing fails.
	 */
	boolean failed;

	public AdResponse(String resp, Header[] headers) {
		failed = false;
		ads = new ArrayList<AdItem>();
		adsJson = null;

		// An empty or null reply skips parsing, so every getter then returns null.
		if (TextUtils.isEmpty(resp))
			return;
		CommonUtils.debugLog("服务器返回数据： " + resp);

		parseAds(resp);
	}

	public AdResponse(boolean ph) {
		failed = true;
		ads = new ArrayList<AdItem>();
		adsJson = null;
	}

	private static List<String> parseStringArray(JSONArray arr) {
		List<String> list = new ArrayList<String>();
		// A missing array gives an empty list.
		for (int i = 0; arr != null && i < arr.length(); ++i) {
			list.add(arr.optString(i));
		}
		return list;
	}

	/**
	 * The opt* calls give 0 or "" for absent keys instead of throwing, and the method returns true
	 * once an ad is stored. A missing "ads" array (length() on null) or an entry that is not an
	 * object throws into the catch, which leaves ads empty.
	 */
	private boolean parseAds(String resp) {
		try {
			JSONObject jsonObject = new JSONObject(resp);
			jsonObject.optString("id");
			adsJson = jsonObject.optJSONArray("ads");

			for (int i = 0; i < adsJson.length(); ++i) {
				JSONObject adJson = adsJson.optJSONObject(i);
				AdItem ad = new AdItem();
				ad.adSlotId = adJson.optInt("adslot_id");
				ad.videoName = adJson.optString("v_name");
				ad.webTemplate = adJson.optString("web_temp");
				ad.webResource = adJson.optString("web_res");
				ad.deepUrl = adJson.optString("deep_url");
				ad.videoFile = adJson.optString("v_file");
				ad.videoDuration = adJson.optInt("v_duration");
				ad.videoControl = adJson.optInt("v_control");
				ad.videoSkip = adJson.optInt("v_skip");
				adJson.optInt("click_type");
				ad.expired = adJson.optInt("expired");
				ad.videoImage = adJson.optString("v_img");
				ad.logoPosition = adJson.optInt("logo_position");
				ad.logoUrl = adJson.optString("logo_url");

				ad.videoExposureUrls = parseStringArray(adJson
						.optJSONArray("video_exposure"));
				ad.imageExposureUrls = parseStringArray(adJson
						.optJSONArray("image_exposure"));
				ad.imageClickUrls = parseStringArray(adJson
						.optJSONArray("image_click"));
				ad.actionUrls = parseStringArray(adJson
						.optJSONArray("action_url"));
				ad.clickUrls = parseStringArray(adJson
						.optJSONArray("click_url"));

				// ads is empty when the loop begins, so the first entry is always stored and the
				// method returns; later entries are never read.
				boolean isExist = ads.contains(ad);
				if (!isExist) {
					ads.add(ad);
					// 只取第一条广告
					return true;
				} else
					continue;
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Replaces each placeholder in every URL and returns a new list without changing rawUrls;
	 * "a={action}&t={time}" with action "play" and time "12" becomes "a=play&t=12". String.replace
	 * throws on a null replacement, so every argument must be non-null.
	 */
	private static List<String> replaceMacros(List<String> rawUrls,
			String action, String playTime, String time, String process,
			String reqTime, String prepareTime) {
		List<String> urls = new ArrayList<String>();

		for (String rawUrl : rawUrls) {
			String url = rawUrl;
			url = url.replace("{action}", action);
			url = url.replace("{play_time}", playTime);
			url = url.replace("{time}", time);
			url = url.replace("{process}", process);
			url = url.replace("{req_time}", reqTime);
			url = url.replace("{pre_play_time}", prepareTime);
			urls.add(url);
		}

		return urls;
	}

	public final List<String> getActionUrls(String action, String playTime,
			String time, String process, String reqTime, String prepareTime) {
		if (ads.isEmpty())
			return null;

		return replaceMacros(ads.get(0).actionUrls, action, playTime, time,
				process, reqTime, prepareTime);
	}

	public final List<String> getClickUrls(String action, String playTime,
			String time, String process, String reqTime, String prepareTime) {
		if (ads.isEmpty())
			return null;

		return replaceMacros(ads.get(0).clickUrls, action, playTime, time,
				process, reqTime, prepareTime);
	}

	public final List<String> getImageExposureUrls(String action, String playTime,
			String time, String process, String reqTime, String prepareTime) {
		if (ads.isEmpty())
			return null;

		return replaceMacros(ads.get(0).imageExposureUrls, action, playTime,
				time, process, reqTime, prepareTime);
	}

	public final List<String> getVideoExposureUrls(String action, String playTime,
			String time, String process, String reqTime, String prepareTime) {
		if (ads.isEmpty())
			return null;

		return replaceMacros(ads.get(0).videoExposureUrls, action, playTime,
				time, process, reqTime, prepareTime);
	}

	public final List<String> getImageClickUrls(String action, String playTime,
			String time, String process, String reqTime, String prepareTime) {
		if (ads.isEmpty())
			return null;

		return replaceMacros(ads.get(0).imageClickUrls, action, playTime, time,
				process, reqTime, prepareTime);
	}
}
