/*
 * Holds a status plus an ID and a last update time read from seckill_comm_ keys; a null code makes
 * isSuccess false instead of throwing.
 */
package customer.seckill2;

import customer.autofill.FieldBinding;
import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

/**
 * @function 秒杀api响应
 */
public class SecKillResponse implements JsonResult, Serializable {
	
    public String code;
    public String error_message;
    /**
     * The FieldBinding aliases map the JSON keys onto these differently named fields, and the
     * primitives keep their default 0 unless set.
     */
    @FieldBinding(alias="seckill_comm_id")
    public int secKillID;
    @FieldBinding(alias="seckill_comm_last_update_time")
    public long secKillLastUpdateTime;
    
    @Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
