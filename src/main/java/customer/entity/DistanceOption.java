package customer.entity;

/**
 * One choice of the search radius: the text shown (label, also called name) and the distance
 * sent to the server (value, also called key), e.g. ("500米以内", "500m").
 */
public class DistanceOption {

	public final String label;
	public final String value;
	public final String name;
	public final String key;

	public DistanceOption(String label, String value) {
		this.label = label;
		this.value = value;
		this.name = label;
		this.key = value;
	}

	@Override
	public String toString() {
		return label;
	}
}
