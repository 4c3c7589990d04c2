/*
 * Turns dates into text according to an int format code: 3 gives year/month/day, 2 gives
 * month/day/year, and other codes give day/month/year. actionBarDate builds the string by hand
 * from Calendar fields and adds a fixed prefix. getFormatedDate uses SimpleDateFormat instead.
 */
package com.zenmeria.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormater{
    private int formatChoosen = 1;

    public DateFormater(int format){
        formatChoosen = format;
    }
    public String actionBarDate(Calendar date){
        //CALENDAR IS ZERO-BASED
        int _year = date.get(Calendar.YEAR);
        int _month = date.get(Calendar.MONTH);
        int _day = date.get(Calendar.DAY_OF_MONTH);
        return "date-hit -> "+returnDate(_day,_month,_year);
    }

    public String actionBarDate(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return this.actionBarDate(c);
    }
    public String actionBarDate(){
        return this.actionBarDate(Calendar.getInstance());
    }

    /**
     * Pads day and month to two digits. Under code 1, day 5 with Calendar month 2 gives "05/03/"
     * followed by the year. Codes other than 2 and 3, including 0 and 4, fall through to the
     * day-first form.
     */
    private String returnDate(int day, int month, int year){
        //CALENDAR IS ZERO-BASED
        int _month = month+1;
        if(formatChoosen == 3){
            return year + "/" + ((_month < 10) ? "0" + _month:_month) + "/" + ((day < 10) ? "0" + day:day);
        } else if(formatChoosen == 2){
            return (_month < 10 ? "0"+_month:_month) + "/" + (day < 10 ? "0"+day:day) + "/" + year;
        }
        return (day < 10 ? "0"+day:day)+ "/"+ (_month < 10 ? "0"+_month:_month) + "/"+ year;
    }

    public String getFormatedDate(Date date){
        String dateDebugText ="EEE dd MMM hh:mm:ss yyyy";
        String patternCanada ="yyyy/MM/dd";
        String patternAmerique = "MM/dd/yyyy";
        String patternEurope = "dd/MM/yyyy";
        String pattern = "";
        if(formatChoosen == 3){
            pattern = patternCanada;
        } else if(formatChoosen == 2){
            pattern = patternAmerique;
        } else if(formatChoosen <= 1){
            pattern = patternEurope;
        }else{
            pattern = dateDebugText;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.FRANCE);
        return dateFormat.format(date);
    }

}
