/*
 * Describes a country by phone prefix, display name and two-letter code; toString returns the
 * name, so anything that renders the object through toString shows the country name.
 */
package customer.account;

import java.io.Serializable;

public class CountryInfo implements Serializable {
    
	private static final long serialVersionUID = 5130397631007694177L;
	
	private String countryPhonePrefixCode;
    private String countryName;
    private String countryTwoLetterCode;
    
    /**
     * The second argument becomes countryName; only the two-letter code can be changed after
     * construction.
     */
    public CountryInfo(String phonePrefixCode, String countryZhName,String countryTwoLetterCode ) {
        this.countryPhonePrefixCode = phonePrefixCode;
        this.countryName = countryZhName;
        this.countryTwoLetterCode = countryTwoLetterCode;
    }
    
    public String getCountryPhonePrefixCode() {
        return countryPhonePrefixCode;
    }
    
    public String getCountryName() {
        return countryName;
    }
    
    @Override
    public String toString() {
        return countryName;
    }

    public String getCountryTwoLetterCode() {
        return countryTwoLetterCode;
    }

    public void setCountryTwoLetterCode(String countryTwoLetterCode) {
        this.countryTwoLetterCode = countryTwoLetterCode;
    }

}
