/*
 * Loads a country's city list from a bundled JSON asset, parses it into City objects and returns
 * their names, keeping the last parse in static fields.
 */
package customer.state;

import android.content.Context;
import android.text.TextUtils;

import customer.account.CityListResponse;
import customer.entity.City;
import customer.parse.DataParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class CityLoader {
	private static String[] cityNames;
	private static ArrayList<City> cities;
	
	/**
	 * Opens the asset wn_city_<code>.json with the code lowercased, so "US" reads wn_city_us.json,
	 * and decodes it as UTF-8 after reading it in 2048-byte chunks. Any failure, such as a missing
	 * asset, is printed and yields an empty string.
	 */
	public static String readCityJson(Context mContext, String country_code) {
		InputStream inputStream = null;

		String cityString = "";
		country_code = country_code.toLowerCase();
		String fileName = "wn_city_" + country_code + ".json";

		try {
			inputStream = mContext.getAssets().open(fileName);
			ByteArrayOutputStream bufferRead = new ByteArrayOutputStream();
			byte buffer[] = new byte[2048];

			int readLength;
			while ((readLength = inputStream.read(buffer)) > 0)
			{
				bufferRead.write(buffer, 0, readLength);
			}

			cityString = new String(bufferRead.toByteArray(), "UTF8");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally{
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return cityString;
	}

	
	/**
	 * Overwrites the static city list on each call. When the parse gives no cities, the name array
	 * is left untouched, so the names from an earlier call are returned, or null if none was ever
	 * built.
	 */
	public static String[] loadCityNames(Context mContext, String country_code) {
		String cityJson = readCityJson(mContext, country_code);
		cities = parseCities(cityJson);
		
		if((cities != null) && cities.size() > 0){
		   cityNames = new String[cities.size()];
		   for(int i =0; i < cities.size(); i++){
		       cityNames[i] = cities.get(i).getName();
		   }
		}
		
		return cityNames;	
	}
	
	/**
	 * Never returns null: empty or unparsable JSON, or a response without cities, gives an empty
	 * list. The local list shadows the static field of the same name.
	 */
	public static ArrayList<City> parseCities(String cityJson){
        ArrayList<City> cities = new ArrayList<City>();
        if (!TextUtils.isEmpty(cityJson)) {
            CityListResponse response = new CityListResponse();
            try {
                DataParser.parseData(cityJson, response);
                if(response != null && response.getCities() != null && response.getCities().length > 0){
               	    Collections.addAll(cities, response.getCities());
               }
            } catch (Exception e) {
               
            }
        }	
        
       return cities;
	}
}
