/*
 * Lets an object write its own JSON text into any Appendable.
 */
package customer.json;

import java.io.IOException;

public interface JsonWritable {
	void writeJSONString(Appendable out) throws IOException;
}
