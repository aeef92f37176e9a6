package customer.model;

/**
 * A colour template of a pre-message card: its type ("red", "yellow", "orange") and the words
 * that describe it.
 */
public class PreMessageTemplate {

	public String mTemplateType;
	public String mTemplateDesc;
}
