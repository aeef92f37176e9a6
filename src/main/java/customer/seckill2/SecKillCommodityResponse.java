/*
 * Holds a status plus an array of SeckillCommodity2 items; isSuccess needs a non-null code
 * matching "success" in any case.
 */
package customer.seckill2;

import customer.autofill.FieldBinding;
import customer.catalog.SeckillCommodity2;
import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

/**
 * @function 秒杀api响应
 */
public class SecKillCommodityResponse implements JsonResult, Serializable {
	
    public String code;
    public String error_message;
    /**
     * The JSON key seckill_commodity fills this differently named array through the FieldBinding
     * alias.
     */
    @FieldBinding(alias="seckill_commodity")
    public SeckillCommodity2[] mSecKillCommodities;
    
    @Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
