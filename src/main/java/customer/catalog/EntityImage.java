/*
 * Holds one image's description, thumbnail and normal URL, and fills them from a JSON object
 * string through parse. parse stores any failure in parseError, which isSuccess and getErrorMsg
 * then report. It overwrites only the fields whose keys appear in the input. A shallow clone and a
 * serialization round trip provide copies.
 */
package customer.catalog;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser.StringResult;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

public class EntityImage implements StringResult, Serializable, Cloneable {
    private String img_desc;
    private String img_thumb;
    private String img_normal;
    /**
     * Transient, so serialization skips it. Copies made by deepClone come back with it null and
     * report success even if the source had failed.
     */
    private transient String parseError;

    public String getImg_desc() {
        return img_desc;
    }

    public void setImg_desc(String img_desc) {
        this.img_desc = img_desc;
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

    @Override
    public boolean isSuccess() {
        return parseError == null;
    }

    @Override
    public String getErrorMsg() {
        // Maps the no-error state to an empty string, so callers never receive null.
        return parseError == null ? "" : parseError;
    }

    @Override
    public void parse(String s) throws AppException, AppDataException {
        // Cleared first, so a successful parse after a failed one reports success.
        parseError = null;
        // Created before the try, so anything thrown while building the tokener reaches the caller
        // instead of parseError.
        JSONTokener tokener = new JSONTokener(s);
        try {

            // A top-level value that is not an object fails this cast. Every exception is caught
            // below and reported through isSuccess and getErrorMsg, and fields set before the
            // failure keep their new values.
            JSONObject object = (JSONObject) tokener.nextValue();
            // Keys absent from the input leave fields unchanged. Parsing {"img_thumb":"t"}
            // replaces img_thumb only, and img_normal and img_desc keep their earlier values.
            if(object.has("img_thumb")){
                this.img_thumb = object.getString("img_thumb");
            }
            if(object.has("img_normal")){
                this.img_normal = object.getString("img_normal");
            }
            if(object.has("img_desc")){
                this.img_desc = object.getString("img_desc");
            }
        }catch (Exception e){
            // toString gives the exception class name followed by its message.
            parseError = e.toString();
        }
    }

    @Override
    public EntityImage clone() {
        EntityImage entityImage = null;
        try {
            entityImage = (EntityImage) super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen, this class is Cloneable
        }
        return entityImage;
    }

    public EntityImage deepClone() {
        EntityImage entityImage = null;
        try {
            //将对象写入到流中
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(this);
            //将对象从流中读取出来
            ByteArrayInputStream bis = new ByteArrayInputStream(bao.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            entityImage = (EntityImage) ois.readObject();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return entityImage;
    }
}
