package customer.catalog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import customer.exception.AppException;
import customer.exception.AppDataException;
import customer.parse.DataParser;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. Changing fields
 * makes earlier serialized copies unreadable.
 */
public class EntityImage2 implements DataParser.StringResult, Serializable, Cloneable {

	private String img_thumb;
	private String img_normal;
	private String img_desc;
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
	 * Only keys present in the JSON overwrite fields; absent keys keep their previous values. Any
	 * failure, including a top-level array failing the cast, can leave the object partly filled,
	 * and is reported through isSuccess() and getErrorMsg().
	 */
	@Override
	public void parse(String data) throws AppException, AppDataException {
		parseError = null;
		JSONTokener jsonParser = new JSONTokener(data);
		
		try {
			JSONObject jsonObject = ( JSONObject ) jsonParser.nextValue();
			if ( jsonObject.has  ( "img_thumb" ) ){
				this.img_thumb = jsonObject.getString("img_thumb");
			}
			
			if ( jsonObject.has  ( "img_normal" ) ){
				this.img_normal = jsonObject.getString ( "img_normal" );
			}
			
			if ( jsonObject.has  ( "img_desc" ) ){
				this.img_desc = jsonObject.getString ( "img_desc"  );
			}
			
		} catch (Exception e) {
			parseError = e.toString();
		}
	}
	
	@Override
	public EntityImage2 clone() {
		EntityImage2 copy = null;
		try {
			copy = (EntityImage2)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		
		return copy;
	}
	
	/**
	 * Serialization round trip; returns null if either stream step fails.
	 */
	public EntityImage2 deepClone(){
		EntityImage2 copy = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectInputStream objectInputStream = null;
		ObjectOutputStream objectOutputStream = null;
		
		
		try {
			// Write the object out to a byte array
			byteArrayOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(this);
			
			// Make an input stream from the byte array and read a copy of object back in.
			objectInputStream = new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
			copy = (EntityImage2)objectInputStream.readObject();
			
		} catch (IOException e) {
			
		} catch (ClassNotFoundException e) {
			
		} 
		
		return copy;
	}
}
