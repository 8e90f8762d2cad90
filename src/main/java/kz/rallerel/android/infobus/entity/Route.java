package kz.rallerel.android.infobus.entity;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A bus route of a city. id is the local row id, routeId the server's id. Serializable so that
 * lists of routes travel in a Bundle or an Intent; points must then be null.
 */
public class Route implements Serializable {

	private Long id;
	private Long cityId;
	private Long routeId;
	/**
	 * "number - name", as ServerGateway builds it, e.g. "12 - Center".
	 */
	private String routeName;
	private Long bussesOnRoute;
	private Date updateTime;
	private String geometry;
	private Long hits = 0L;
	private List<LatLng> points;
	private boolean selected = false;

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

	public Long getRouteId() {
		return routeId;
	}

	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	/**
	 * The part of the name before " - ", e.g. "12" for "12 - Center"; the whole name when there is
	 * no separator.
	 */
	public String getRouteNumber() {
		if (routeName == null) {
			return null;
		}
		int separator = routeName.indexOf(" - ");
		return separator < 0 ? routeName : routeName.substring(0, separator);
	}

	public Long getBussesOnRoute() {
		return bussesOnRoute;
	}

	public void setBussesOnRoute(Long bussesOnRoute) {
		this.bussesOnRoute = bussesOnRoute;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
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

	public List<LatLng> getPoints() {
		return points;
	}

	public void setPoints(List<LatLng> points) {
		this.points = points;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return routeName;
	}
}
