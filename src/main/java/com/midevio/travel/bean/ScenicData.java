/*
 * Serializable holder pairing a scenic id with a map of SpotData values keyed by string; the map
 * is stored as given and may be null.
 */
package com.midevio.travel.bean;

import java.io.Serializable;
import java.util.Map;

public class ScenicData implements Serializable {

	private String              scenicId;
	private Map<String, SpotData> dataMap;

	public String getScenicId() {
		return scenicId;
	}

	public void setScenicId(String scenicId) {
		this.scenicId = scenicId;
	}

	public Map<String, SpotData> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, SpotData> dataMap) {
		this.dataMap = dataMap;
	}

	@Override
	public String toString() {
		return "ScenicData{" + "scenicId='" + scenicId + '\'' + ", dataMap=" + dataMap + '}';
	}
}
