/*
 * Serializable request holding a description, business type and ID, and an is_help_assign flag,
 * all passed in through one constructor.
 */
package customer.support;

import java.io.Serializable;

public class AssignHelpRequest implements Serializable{
	public String desc;
	public String biz_type;
	public String biz_id;
	public boolean is_help_assign;
	
	public AssignHelpRequest(String desc, String biz_type, String biz_id, boolean is_help_assign){
		this.desc = desc;
		this.biz_type = biz_type;
		this.biz_id = biz_id;
		this.is_help_assign = is_help_assign;
	}
	
}
