/*
 * Describes one audio clip in help or answer content, as a file string and an int duration. Its
 * status methods always report success with an empty message.
 */
package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

public class AudioContent implements DataParser.JsonResult, Serializable, Cloneable{
    @FieldBinding(alias = "file")
    public String file;

    @FieldBinding(alias = "duration")
    public int duration;

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
