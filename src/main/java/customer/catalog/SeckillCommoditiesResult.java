/*
 * Holds one paged response: a status code, an error message, paging data and an array of
 * commodities. The commodities array is filled from the "seckill_commodities" key through its
 * FieldBinding alias.
 */
package customer.catalog;

import java.io.Serializable;

import customer.account.PagedResult;
import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class SeckillCommoditiesResult implements DataParser.JsonResult, Serializable {
    private String code;
    private String error_message;
    private PagedResult paging;
    @FieldBinding(alias = "seckill_commodities")
    private SeckillCommodity2[] entities;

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

    public SeckillCommodity2[] getEntities() {
        return entities;
    }

    public void setEntities(SeckillCommodity2[] entities) {
        this.entities = entities;
    }

    @Override
    public boolean isSuccess() {
        // Compares without regard to case, so "SUCCESS" also counts. A null or missing code counts
        // as failure.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        // Returns the raw message, which may be null, unlike the result types that return "".
        return error_message;
    }
}
