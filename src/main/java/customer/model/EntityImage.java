package customer.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

import customer.parse.DataParser;
import customer.exception.AppException;
import customer.exception.AppDataException;

/**
 * Image record that can fill itself from a JSON string. A failed parse is reported through
 * isSuccess and getErrorMsg.
 */
public class EntityImage implements DataParser.StringResult, Serializable, Cloneable {
	private String img_desc;
	private String img_thumb;
	private String img_normal;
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
		return parseError == null ? "" : parseError;
	}

	/**
	 * Only keys present in the JSON overwrite a field; absent keys keep the current values. A
	 * malformed input, or a top value that is not an object, stops parsing at that point. No
	 * exception reaches the caller, but isSuccess reports false; fields set before the failure
	 * stay set.
	 */
	@Override
	public void parse(String result) throws AppException, AppDataException {
		parseError = null;
		JSONTokener tokenizer = new JSONTokener(result);

		try {
			JSONObject jsonObjRet = (JSONObject) tokenizer.nextValue();
			if (jsonObjRet.has("img_thumb")) {
				this.img_thumb = jsonObjRet.getString("img_thumb");
			}

			if (jsonObjRet.has("img_normal")) {
				this.img_normal = jsonObjRet.getString("img_normal");
			}

			if (jsonObjRet.has("img_desc")) {
				this.img_desc = jsonObjRet.getString("img_desc");
			}
		} catch (Exception e) {
			parseError = e.toString();
		}
	}

	/**
	 * Shallow copy. The fields are all Strings, so sharing them is enough. Returns null only if
	 * cloning is refused.
	 */
	public EntityImage clone() {
		EntityImage o = null;
		try {
			o = (EntityImage) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}

	/**
	 * Copies through Java serialization into a fresh object. Returns null if writing or reading
	 * the stream fails.
	 */
	public EntityImage deepClone() {
		EntityImage o = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);

			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			o = (EntityImage) ois.readObject();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
		return o;
	}
}
