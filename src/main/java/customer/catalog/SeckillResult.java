/*
 * Wraps a response for a single commodity: a status code, an error message and a SeckillCommodity
 * bound from the "seckill_commodity" key.
 */
package customer.catalog;

import java.io.Serializable;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class SeckillResult implements DataParser.JsonResult, Serializable {
    private String code;
    private String error_message;
    @FieldBinding(alias = "seckill_commodity")
    private SeckillCommodity seckillInfo;

    @Override
    public boolean isSuccess() {
        // Compares without regard to case; a null code counts as failure. getErrorMsg may return
        // null.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }

    public SeckillCommodity getSeckillInfo() {
        return seckillInfo;
    }

    public void setSeckillInfo(SeckillCommodity seckillInfo) {
        this.seckillInfo = seckillInfo;
    }
}
