/*
 * Computes an age in whole years from a birth date against the current date in the default time
 * zone, and parses MM/dd/yyyy strings for that purpose.
 */
package com.eltenix.core.utils.profile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AgeCalculator {

    public int getAge(Date dob) {

        Calendar dobCalendar = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dobCalendar.setTime(dob);

        // Raw year difference, reduced by one below if this year's birthday is still ahead.
        int age = today.get(Calendar.YEAR) - dobCalendar.get(Calendar.YEAR);

        // Month and day are compared, as the day of year of one date differs after February in
        // leap years.
        if (today.get(Calendar.MONTH) < dobCalendar.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dobCalendar.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dobCalendar.get(Calendar.DAY_OF_MONTH))){

            age--;

        }

        return age;
    }

    public int getAgeFromString(String birthday) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        try {
            // Backslashes are removed so that escaped slashes such as \/ still match the pattern;
            // unparsable or null input is caught and yields 0.
            String str = birthday.replace("\\", "");
            Date dob = sdf.parse(str);
            return getAge(dob);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
