/*
 * Holds a city list reply for the JsonResult contract, exposing the code, error text and City
 * array through bean accessors as well as through isSuccess and getErrorMsg.
 */
package customer.account;

import customer.autofill.FieldBinding;
import customer.entity.City;
import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class CityListResponse implements JsonResult, Serializable {

    private static final long serialVersionUID = -1194597342724222728L;

    private String code;

    private String error_message;

    /**
     * Annotated with the alias "city" rather than the field name, and renaming the field does not
     * change that alias.
     */
    @FieldBinding(alias = "city")
    private City[] cities;
    
    /************************************************************************/
    /* Methods */
    /************************************************************************/
    
    public void setCode(String code) {
        this.code = code;
    }
    
    public String getCode() {
        return code;
    }

    public void setError_message(String error_message){
        this.error_message = error_message;
    }

    public String getError_message(){
        return error_message;
    }
    
    public City[] getCities() {
        return cities;
    }
    
    public void setCities(City[] cities) {
        this.cities = cities;
    }
    
    @Override
    public boolean isSuccess() {
        // A null code yields false rather than throwing.
        return code != null && code.equalsIgnoreCase("success");
    }
    
    @Override
    public String getErrorMsg() {
        // Returns the same field as getError_message.
        return error_message;
    }

}
