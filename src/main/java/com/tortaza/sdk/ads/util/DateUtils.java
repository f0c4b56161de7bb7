/*
 * Computes age in whole years from a birth date against today's date and returns -1 for a null
 * date.
 */
package com.tortaza.sdk.ads.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static int getAge(Date bd) {
        if(bd == null) {
            return -1;
        }
        Calendar dob = Calendar.getInstance();
        dob.setTime(bd);
        Calendar today = Calendar.getInstance();
        // Starts from the year difference and subtracts one if this year's birthday is still
        // ahead. Someone born on day 20 of a month in year Y, checked on day 10 of that month in
        // year Y+24, gets 24 - 1 = 23.
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
      
        
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
          age--;  
        } else 
        if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) &&
            today.get(Calendar.DATE) < dob.get(Calendar.DATE)) {
          age--;
        }
        return age;
 }
	
}
