package kz.rallerel.android.infobus.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * One statistic to post: the statistic URL and its form fields.
 */
public class StatisticData implements Serializable {

	private String serviceURL;
	private Map<String, String> data;

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}
}
