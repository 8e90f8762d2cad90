/*
 * Holds one station with its coordinates, description and a hit count that marks it as a
 * favourite. Identity rests on the pair of station id and city id, so equal stations from a set or
 * map lookup are the same place.
 */
package kz.rallerel.android.infobus.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A bus station. id is the server's station id, unique only within a city, so two stations are
 * equal when both the id and the city id match.
 */
public class Station implements Serializable {

	private Long id;
	private Long cityId;
	private String name;
	private String description;
	private Double lat;
	private Double lon;
	private Date updateTime;
	/**
	 * Starts at 0, so a new station is not a favourite until its hits are raised.
	 */
	private Long hits = 0L;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCityId() {
		return cityId;
	}

	public void setCityId(Long cityId) {
		this.cityId = cityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Long getHits() {
		return hits;
	}

	public void setHits(Long hits) {
		this.hits = hits;
	}

	public boolean isFavorite() {
		return hits != null && hits > 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Station)) {
			return false;
		}
		Station other = (Station) o;
		// If either id is null, the station equals only itself, because the null checks fail
		// before any comparison.
		return id != null && id.equals(other.id) && cityId != null && cityId.equals(other.cityId);
	}

	@Override
	public int hashCode() {
		// Mixes both ids the same way equals compares them; for example, id 5 in city 1 gives 31 *
		// 5 + 1 = 156, since a small Long hashes to its own value.
		return 31 * (id == null ? 0 : id.hashCode()) + (cityId == null ? 0 : cityId.hashCode());
	}

	@Override
	public String toString() {
		return name;
	}
}
