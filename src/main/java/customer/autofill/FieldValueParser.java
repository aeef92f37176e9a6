/*
 * Turns the text form of a value into a boxed primitive or String, either returning it or writing
 * it straight into a reflected field. isSimpleType fixes the set of types the two converters
 * handle, and the JSON and XML fillers call it first to choose between direct conversion and
 * recursive object filling.
 */
package customer.autofill;

import java.lang.reflect.Field;

/**
 * 字段解析器
 */
public class FieldValueParser {
	
	/**
	 * 是否为原始类型
	 * @param typeClazz
	 * @return 是否为基本类型、其包装类型或String
	 */
	public static boolean isSimpleType(Class<?> typeClazz) {
		// Identity checks on Class objects; both forms are listed because an int field reports
		// int.class while an Integer field reports Integer.class. char and Character are absent,
		// so they count as complex types.
		return typeClazz==Integer.class||typeClazz==int.class ||
			typeClazz==Long.class||typeClazz==long.class ||
			typeClazz==Byte.class||typeClazz==byte.class ||
			typeClazz==Short.class||typeClazz==short.class ||
			typeClazz==Float.class||typeClazz==float.class ||
			typeClazz==Double.class||typeClazz==double.class ||
			typeClazz==Boolean.class||typeClazz==boolean.class ||
			typeClazz==String.class;
	}

	/**
	* 给字段赋值<p>
	* 根据字段的类型，针对值进行适当的数据类型转换
	* @param obj		数据实例
	* @param field		反射字段
	* @param value		基本类型数据的字符串形式
	* @throws IllegalAccessException
	*/
	public static void setFieldFromText(Object obj, Field field, String value) throws IllegalAccessException {
		Class<?> fieldClass = field.getType();
	    // Allows writing private fields; without it field.set throws IllegalAccessException for
	    // them.
	    field.setAccessible(true);
	    if (fieldClass == Integer.class || fieldClass == int.class) {
	        // Malformed or null text such as "12a" throws NumberFormatException, which propagates
	        // to the caller.
	        field.set(obj, Integer.parseInt(value));
	    } else if (fieldClass == Long.class || fieldClass == long.class) {
	        field.set(obj, Long.parseLong(value));
	    } else if (fieldClass == Byte.class || fieldClass == byte.class) {
	        field.set(obj, Byte.parseByte(value));
	    } else if (fieldClass == Short.class || fieldClass == short.class) {
	        field.set(obj, Short.parseShort(value));
	    } else if (fieldClass == Float.class || fieldClass == float.class) {
	        field.set(obj, Float.parseFloat(value));
	    } else if (fieldClass == Double.class || fieldClass == double.class) {
	        field.set(obj, Double.parseDouble(value));
	    } else if (fieldClass == Boolean.class || fieldClass == boolean.class) {
	        // Only "true", in any letter case, gives true; any other text, including null, gives
	        // false.
	        field.set(obj, Boolean.parseBoolean(value));
	    } else if (fieldClass == String.class) {
	        // A type outside this list falls through with no write and no error.
	        field.set(obj, value);
	    }
	}

	/**
	* 解析原始类型字段<p>
	* 针对不同的数据原始类型进行解析，解析为对应的包装类型后返回<p>
	* @param fieldClazz	字段原始类型
	* @param content	基本类型数据的字符串形式
	*/
	public static Object parseSimpleValue(Class<?> fieldClazz, String content) {
		// Starting from the raw text means a String type needs no branch and returns content
		// unchanged.
		Object value = content;
		if (fieldClazz == Integer.class || fieldClazz == int.class) {
			value = new Integer(Integer.parseInt(content));
		} else if (fieldClazz == Long.class || fieldClazz == long.class) {
			value = new Long(Long.parseLong(content));
		} else if (fieldClazz == Byte.class || fieldClazz == byte.class) {
			value = new Byte(Byte.parseByte(content));
		} else if (fieldClazz == Short.class || fieldClazz == short.class) {
			value = new Short(Short.parseShort(content));
		} else if (fieldClazz == Float.class || fieldClazz == float.class) {
			value = new Float(Float.parseFloat(content));
		} else if (fieldClazz == Double.class || fieldClazz == double.class) {
			value = new Double(Double.parseDouble(content));
		} else if (fieldClazz == Boolean.class || fieldClazz == boolean.class) {
			boolean bValue = Boolean.parseBoolean(content);
			value = new Boolean(bValue);
		} else if (fieldClazz != String.class) {
			// Unlike setFieldFromText, an unsupported type fails here instead of being ignored.
			throw new IllegalArgumentException(fieldClazz.getName() + " is not a primitive type.");
		}
	    return value;
	}

}
