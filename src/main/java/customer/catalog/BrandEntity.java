package customer.catalog;

import java.io.Serializable;

/**
 * A brand in the brand lists: logo, banner and brand type (1 brand page, 2 branch list).
 */
public class BrandEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entity_id;
	private String entity_name;
	private String entity_logo;
	private String entity_big_image;
	private int entity_brand_type;

	public String getEntity_id() {
		return entity_id;
	}

	public String getEntity_name() {
		return entity_name;
	}

	public String getEntity_logo() {
		return entity_logo;
	}

	public String getEntity_big_image() {
		return entity_big_image;
	}

	public int getEntity_brand_type() {
		return entity_brand_type;
	}

}
