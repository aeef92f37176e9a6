package customer.entity;

import java.io.Serializable;

/**
 * A city of the city picker (assets wn_city_<country>.json).
 */
public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

}
