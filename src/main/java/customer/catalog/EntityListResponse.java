/*
 * Carries the result of an entity list request: a status code, an error message, paging data and
 * the Entity2 array. Success is decided only from the code string.
 */
package customer.catalog;

import java.io.Serializable;

import customer.account.PagedResult;
import customer.parse.DataParser;

public class EntityListResponse implements DataParser.JsonResult, Serializable {
	
	private static final long serialVersionUID = 3198778773337408490L;
	
	private String code;
	private String error_message;
	private PagedResult paging;
	
	private Entity2[] entities;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getError_message() {
		return error_message;
	}
	public void setError_message(String error_message) {
		this.error_message = error_message;
	}
	public PagedResult getPaging() {
		return paging;
	}
	public void setPaging(PagedResult paging) {
		this.paging = paging;
	}
	public Entity2[] getEntities() {
		return entities;
	}
	public void setEntities(Entity2[] entities) {
		this.entities = entities;
	}
	
	@Override
	public boolean isSuccess() {
		// A null code means failure. The match ignores case, so "SUCCESS" and "Success" both pass.
		return (code != null) && (code.equalsIgnoreCase("success"));
	}
	
	@Override
	public String getErrorMsg() {
		// Returns the raw message, which may be null even when isSuccess() is false.
		return error_message;
	}

}
