/*
 * Holds one catalog image record: ids, thumbnail and full-size image URLs, a description, a price
 * and local file paths. The FieldBinding annotations give alternate keys for three fields. parse
 * is the only code here that fills fields. It reads a JSON object string and copies only the keys
 * it knows. Its outcome is kept in parseError, which isSuccess and getErrorMsg then report.
 */
package customer.catalog;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

import customer.autofill.FieldBinding;
import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

/**
 * The id and sequence fields are set through their setters or their FieldBinding aliases; parse
 * never touches them.
 */
public class CommodityImage implements DataParser.StringResult, Serializable {
    private static final long serialVersionUID = 5574969616492388751L;
    @FieldBinding(alias = "commodity_id")
    private int img_id;
    @FieldBinding(alias = "commodity_seq")
    private int img_seq;
    private String img_thumb;
    private String img_normal;
    private String img_desc;
    @FieldBinding(alias = "commodity_price")
    private String price;
    private String imageLocalFilePath;
    private String thumbImageLocalFilePath;
    /**
     * Transient, so it is not serialized and a deserialized copy reports success. It is null both
     * before any parse and after a parse that succeeds.
     */
    private transient String parseError;

    public boolean changeFlag;

    public void setImg_Id(final int img_Id) {
        this.img_id = img_Id;
    }

    public int getImg_Id() {
        return this.img_id;
    }

    public void setImg_Seq(final int img_Seq) {
        this.img_seq = img_Seq;
    }

    public int getImg_Seq() {
        return this.img_seq;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(final String price) {
        this.price = price;
    }

    public String getImg_thumb() {
        return img_thumb;
    }

    public void setImg_thumb(String img_thumb) {
        this.img_thumb = img_thumb;
    }

    public String getImg_normal() {
        return img_normal;
    }

    public void setImg_normal(String img_normal) {
        this.img_normal = img_normal;
    }

    public String getImg_desc() {
        return img_desc;
    }

    public void setImg_desc(String img_desc) {
        this.img_desc = img_desc;
    }

    public String getImageLocalFilePath() {
        return imageLocalFilePath;
    }

    public void setImageLocalFilePath(String imageLocalFilePath) {
        this.imageLocalFilePath = imageLocalFilePath;
    }

    public void setThumbImageLocalFilePath(String thumbImageLocalFilePath) {
        this.thumbImageLocalFilePath = thumbImageLocalFilePath;
    }

    public String getThumbImageLocalFilePath() {
        return thumbImageLocalFilePath;
    }

    @Override
    public void parse(String data) throws AppException, AppDataException {
        // Cleared first so that a failure from an earlier call does not stick to a later
        // successful parse.
        parseError = null;
        JSONTokener jsonTokener = new JSONTokener(data);
        // Any failure, including input that is not a JSON object, is caught and reported through
        // isSuccess and getErrorMsg. Fields assigned before the failure keep their new values.
        try {
            // nextValue reads only the first JSON value, so any text after the object is not
            // examined.
            JSONObject object = (JSONObject) jsonTokener.nextValue();
            // A key that is absent leaves its field unchanged, so a partial object updates only
            // the fields it names.
            if (object.has("img_thumb"))
                img_thumb = object.getString("img_thumb");
            if (object.has("img_normal"))
                img_normal = object.getString("img_normal");
            if (object.has("img_desc"))
                img_desc = object.getString("img_desc");
            // This runs after the img_desc check, so when both keys are present commodity_name
            // wins: {"img_desc":"a","commodity_name":"b"} leaves img_desc as "b".
            if (object.has("commodity_name"))
                img_desc = object.getString("commodity_name");
            if (object.has("commodity_price"))
                price = object.getString("commodity_price");
        } catch (Exception e) {
            // toString gives the exception class name followed by its message, if it has one.
            parseError = e.toString();
        }
    }

    @Override
    public boolean isSuccess() {
        return parseError == null;
    }

    @Override
    public String getErrorMsg() {
        // Returns an empty string rather than null on success, so callers can show the result
        // without a null check.
        return parseError == null ? "" : parseError;
    }
}
