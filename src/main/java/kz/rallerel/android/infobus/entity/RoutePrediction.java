package kz.rallerel.android.infobus.entity;

import java.util.List;

/**
 * A route through one station with the direction it passes there and the arrival predictions
 * shown for it.
 */
public class RoutePrediction extends Route {

	/**
	 * Null when the direction is not known.
	 */
	private Boolean directionForward;
	private List<Prediction> predictions;

	public Boolean getDirectionForward() {
		return directionForward;
	}

	public void setDirectionForward(Boolean directionForward) {
		this.directionForward = directionForward;
	}

	public List<Prediction> getPredictions() {
		return predictions;
	}

	public void setPredictions(List<Prediction> predictions) {
		this.predictions = predictions;
	}
}
