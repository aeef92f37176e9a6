/*
 * Holds a location used by both help and answer content: coordinates, country, city, street
 * address and an int displayed value.
 */
package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

public class HelpAddress implements DataParser.JsonResult, Serializable, Cloneable {
    /**
     * The alias is lon but the field is named lng, so code that reads the longitude must use lng.
     */
    @FieldBinding(alias = "lon")
    public double lng;
    @FieldBinding(alias = "lat")
    public double lat;
    @FieldBinding(alias = "country")
    public String country;
    @FieldBinding(alias = "city")
    public String city;
    @FieldBinding(alias = "address")
    public String address;
    @FieldBinding(alias = "displayed")
    public int displayed;

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
