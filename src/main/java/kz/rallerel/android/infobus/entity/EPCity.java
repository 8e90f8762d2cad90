/*
 * Holds one entry-point city: its id, the id of its country, its name, the base URL of the city
 * service that serves it, and when it was last updated. The three-argument constructor leaves the
 * country id and the update time null.
 */
package kz.rallerel.android.infobus.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A city of the entry-point service with the URL of its own city service, as cached in ep_city.
 */
public class EPCity implements Serializable {

	private Long id;
	private Long countryId;
	private String name;
	private String serviceURL;
	private Date updateTime;

	public EPCity() {
	}

	public EPCity(Long id, String name, String serviceURL) {
		this.id = id;
		this.name = name;
		this.serviceURL = serviceURL;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
