/*
 * Fills an object's own declared fields from an org.json JSONObject by reflection, recursing into
 * nested objects and arrays. For each field fillFromJson resolves a key and parent node, from the
 * FieldBinding alias and path or else the field name at the top level, then routes by type: arrays
 * are built element by element, simple types go through setJsonField and setFieldValue, and other
 * types get a new instance filled recursively. Failures are logged per field and the loop moves
 * on, so one bad field leaves the rest filled.
 */
package customer.autofill;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.wn.wnbase.application.AppLog;

public class JsonAutoFill {
	/**
	* 使用JSONObject自动设置field值<p>
	* @param obj 需设置内容的对象
	* @param node 从哪个节点开始解析
	*/
	public static void fillFromJson(Object obj, JSONObject node){
		Class<?> cls = obj.getClass();
		// getDeclaredFields returns only this class's fields, so inherited fields are never
		// filled.
		for (Field field:cls.getDeclaredFields()) {
			try{
				String fieldName = field.getName();
				JSONObject attrNode = null;
				String attrName = null;
				FieldBinding annotation = field.getAnnotation(FieldBinding.class);
				if (annotation != null) {
					//从注解中获取别名与路径信息
					String alias = annotation.alias();
					String[] paths = annotation.path();
					attrNode = node;
					attrName = (alias!=null&&alias.length()>0)?alias:fieldName;
					// With path {"data","user"} and alias "name" the value comes from
					// node.data.user.name; if "user" is missing, attrNode falls back to node and
					// node.name is read instead.
					for(int i = 0; i < paths.length;i++){
						String path = paths[i];
						if(attrNode.has(path)){
							// A key whose value is not an object makes getJSONObject throw; the
							// outer catch logs it and the field is skipped.
							attrNode = attrNode.getJSONObject(path);
						}else{
							attrNode = node;
							break;
						}
					}
				}else{//无注解直接从顶层以字段名寻找<p>
					attrNode = node;
					attrName = fieldName;
				}
				
				// An absent key leaves the field at whatever value the instance already holds.
				if(attrNode.has(attrName)){
					Class<?> fieldType = field.getType();
					// 判断字段是否为数组类型
					if (fieldType.isArray()) {
						try{
							Class<?> componetType = fieldType.getComponentType();
							JSONArray nodeList = attrNode.getJSONArray(attrName);
							int jsonArraySize = nodeList.length();
							Object arrayInstance = Array.newInstance(componetType, jsonArraySize);
							for (int i = 0; i < jsonArraySize; i++) {
								if (FieldValueParser.isSimpleType(componetType)) {
									Array.set(arrayInstance, i, FieldValueParser.parseSimpleValue(componetType, nodeList.getString(i)));
								}else {
									// newInstance needs an accessible no-argument constructor; any
									// element failure aborts the whole array and the field is left
									// unset.
									Object tempObject = componetType.newInstance(); 
									fillFromJson(tempObject, nodeList.getJSONObject(i));
									Array.set(arrayInstance, i, tempObject);
								}
							}																			
							field.setAccessible(true);
							field.set(obj, arrayInstance);
						}catch(Exception e){
							AppLog.error("JSONAutoFill", "Auto fill field error " + attrName + " " + e.getMessage());
						}
					//判断字段是否为简单类型
			        }else if(FieldValueParser.isSimpleType(fieldType)) {
			        	try{
			        		// setJsonField covers boolean, String, long, int, double,
			        		// float, short and byte.
			        		setJsonField(attrNode, field, attrName, obj);
			        	}catch(Exception e){
			        		AppLog.error("JSONAutoFill", "Auto fill field error " + attrName + " " + e.getMessage());
			       	
			        	}
			        //字段为复合类型
			        }else{
			        	try{
			        		// The field is assigned only after the nested instance is created and
			        		// filled, so a failure before that leaves its old value.
			        		Object tempObject = fieldType.newInstance(); 
			        		fillFromJson(tempObject, attrNode.getJSONObject(attrName));
			        		field.setAccessible(true);
				        	field.set(obj, tempObject);
			        	}catch(Exception e){
			        		AppLog.error("JSONAutoFill", "Auto fill field error " + attrName + " " + e.getMessage());
			        	}
			        }
				}

			}catch(Exception e){
				AppLog.error("JSONAutoFill", "Auto fill error " + e.getMessage());
				continue;
			}

		}
	}
	
	/**
	 * Uses the typed JSONObject getter for each field type; float, short and byte are narrowed by
	 * cast, so 300 read for a byte field is stored as 44.
	 */
	private static void setJsonField(JSONObject node,Field field,String name,Object obj) throws JSONException{
		Class<?> fieldType = field.getType();
		if ((fieldType == boolean.class || fieldType == Boolean.class)){
			setFieldValue(obj, field, node.getBoolean(name));
        }else if(fieldType == String.class){
        	setFieldValue(obj, field, node.getString(name));
        }else if(fieldType == long.class || fieldType == Long.class){
        	setFieldValue(obj, field, node.getLong(name));
        }else if(fieldType == int.class || fieldType == Integer.class){
        	setFieldValue(obj, field, node.getInt(name));
        }else if(fieldType == double.class || fieldType == Double.class){
        	setFieldValue(obj, field, node.getDouble(name));
        }else if(fieldType == float.class || fieldType == Float.class){
        	// The cast is required: Field.set can widen a boxed value but not narrow it, so a
        	// Double would be rejected for a float field.
        	setFieldValue(obj, field, (float) node.getDouble(name));
        }else if(fieldType == short.class || fieldType == Short.class){
        	setFieldValue(obj, field, (short) node.getInt(name));
        }else if(fieldType == byte.class || fieldType == Byte.class){
        	setFieldValue(obj, field, (byte) node.getInt(name));
        }
	}
	
	/**
	 * IllegalAccessException is logged and swallowed, so the caller sees no failure.
	 */
	private static void setFieldValue(Object object, Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException e) {
        	AppLog.error("JSONAutoFill", "Auto setValue error " + e.getMessage());
        }
	}


}
