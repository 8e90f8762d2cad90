/*
 * Holds one entry-point country: its id, code, name and last update time.
 */
package kz.rallerel.android.infobus.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A country of the entry-point service, as cached in ep_country.
 */
public class EPCountry implements Serializable {

	private Long id;
	private String code;
	private String name;
	private Date updateTime;

	public EPCountry() {
	}

	/**
	 * The update time stays null until setUpdateTime is called.
	 */
	public EPCountry(Long id, String code, String name) {
		this.id = id;
		this.code = code;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
