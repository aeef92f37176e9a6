/*
 * Captures a full generic type, such as List<String>, at runtime through an anonymous subclass.
 */
package customer.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class TypeReference<T> {
	private final Type type;

	protected TypeReference() {
		Type superClass = getClass().getGenericSuperclass();
		// The cast throws unless this is built as a parameterized anonymous subclass, as
		// stringListType below is.
		this.type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
	}

	public Type getType() {
		return this.type;
	}
	
	public static final Type stringListType = new TypeReference<List<String>>() {}.getType();
}
