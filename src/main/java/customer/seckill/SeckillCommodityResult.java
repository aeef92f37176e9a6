/*
 * Holds a seckill commodity result: a status code, a commodity id, error text, a last update time,
 * and two local image file paths that only their setters fill. isSuccess accepts only a non-null
 * code equal to success in any letter case.
 */
package customer.seckill;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

public class SeckillCommodityResult implements JsonResult, Serializable {
    private String code;
    /**
     * Int, so an unset id reads as 0.
     */
    private int seckill_comm_id;
    private String error_message;

    private String imageLocalFilePath;
    private String seckill_comm_last_update_time;
    private String thumbImageLocalFilePath;

    public String getImageLocalFilePath() {
        return imageLocalFilePath;
    }

    public void setImageLocalFilePath(String imageLocalFilePath) {
        this.imageLocalFilePath = imageLocalFilePath;
    }

    public String getThumbImageLocalFilePath() {
        return thumbImageLocalFilePath;
    }

    public void setThumbImageLocalFilePath(String thumbImageLocalFilePath) {
        this.thumbImageLocalFilePath = thumbImageLocalFilePath;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public String getError_message() {
        return error_message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getSeckill_comm_id() {
        return seckill_comm_id;
    }

    public void setSeckill_comm_id(int seckill_comm_id) {
        this.seckill_comm_id = seckill_comm_id;
    }

    public String getSeckill_comm_last_update_time() {
        return seckill_comm_last_update_time;
    }

    public void setSeckill_comm_last_update_time(String seckill_comm_last_update_time) {
        this.seckill_comm_last_update_time = seckill_comm_last_update_time;
    }

    /**
     * "Success" or "SUCCESS" gives true; null or "fail" gives false.
     */
    @Override public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    /**
     * Returns error_message as stored, so it can be null, unlike the catalog classes, which return
     * an empty string.
     */
    @Override public String getErrorMsg() {
        return error_message;
    }
}
