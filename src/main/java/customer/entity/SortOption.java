/*
 * Pairs a display label, which toString returns, with a numeric type that getSortKey maps to a
 * sort key string.
 */
package customer.entity;

public class SortOption {

	public String label;
	public int type;

	public SortOption(String label, int type) {
		this.label = label;
		this.type = type;
	}

	@Override
	public String toString() {
		return label;
	}
	
	public String getSortKey(){
		String sortKey;
		switch (type) {
		case 1:
			sortKey = "hot_degree";
			break;
		case 2:
			sortKey = "overall_merit";
			break;
		case 3:
			sortKey = "hot_trade";
			break;
		case 4:
			sortKey = "uptime";
			break;
		case 5:
		// Type 5 and every unlisted value, such as 0 or 7, map to "distance".
		default:
			sortKey = "distance";
			break;
		}
		return sortKey;
	}
}
