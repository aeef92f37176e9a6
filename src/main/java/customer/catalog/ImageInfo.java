/*
 * Image record with description, thumbnail and full-size URLs that fills itself from a JSON string
 * through org.json and keeps the last parse failure in a transient field that isSuccess and
 * getErrorMsg read. clone and deepClone give independent copies.
 */
package customer.catalog;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 图片地址信息
 * 
 */
public class ImageInfo implements DataParser.StringResult, Serializable, Cloneable {
	private String img_desc;
	private String img_thumb;
	private String img_normal;
	/**
	 * Transient, so a deserialized or deep-cloned copy returns with null here and reports success
	 * even if the source had failed.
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
		return parseError == null ? "" : parseError;
	}

	/**
	 * Keys missing from the JSON leave the current field values as they are. On any failure,
	 * including input that is not a JSON object, no field is changed and isSuccess reports
	 * false.
	 */
	@Override
	public void parse(String json) throws AppException, AppDataException {
		JSONTokener parser = new JSONTokener(json);
		// Locals start from the current values so keys absent from the JSON keep them, and are
		// written back only once every read has passed.
		String thumb = this.img_thumb;
		String normal = this.img_normal;
		String desc = this.img_desc;
		try {
			// A top-level array or plain value makes this cast throw ClassCastException, which the
			// catch records like any JSON error.
			JSONObject obj = (JSONObject) parser.nextValue();
			if (obj.has("img_thumb")) {
				thumb = obj.getString("img_thumb");
			}
			if (obj.has("img_normal")) {
				normal = obj.getString("img_normal");
			}
			if (obj.has("img_desc")) {
				desc = obj.getString("img_desc");
			}
		} catch (Exception e) {
			this.parseError = e.toString();
			return;
		}
		this.img_thumb = thumb;
		this.img_normal = normal;
		this.img_desc = desc;
		// Clears an error left by an earlier failed parse.
		this.parseError = null;
	}

	/**
	 * Unlike deepClone, this copy keeps parseError, since Object.clone also copies transient
	 * fields; every field is a String, so nothing mutable is shared.
	 */
	public ImageInfo clone() {
		ImageInfo stu = null;
		try {
			stu = (ImageInfo) super.clone();
		} catch (CloneNotSupportedException e) {

		}
		return stu;
	}

	public ImageInfo deepClone() {
		ImageInfo stu = null;
		try {

			// 将对象写到流里
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(this);

			// 从流里读出来
			ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
			ObjectInputStream oi = new ObjectInputStream(bi);
			stu = (ImageInfo) (oi.readObject());

		} catch (IOException e) {

		} catch (ClassNotFoundException e) {

		}
		return stu;
	}
}
