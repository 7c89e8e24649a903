/*
 * Formats Unix timestamps given in seconds for message lists: a short clock time, and day dividers
 * that read today, yesterday, "day month" with Russian month names, or a full date. The formatters
 * are static and shared. getInstance lazily creates one instance, which stringMessagesDateDivider
 * uses for month names.
 */
package ru.galbeto.messages.app;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

import ru.galbeto.messages.R;

public class LocaleController {

    /**
     * FastDateFormat is immutable and thread-safe, so these shared formatters can be used from any
     * thread; they use the default time zone and locale.
     */
    public static FastDateFormat formatterShortTime     = FastDateFormat.getInstance("HH:mm");
    public static FastDateFormat formatterDayMonth      = FastDateFormat.getInstance("dd MM");
    public static FastDateFormat formatterDayMonthYear  = FastDateFormat.getInstance("dd.MM.yyyy");
    public static FastDateFormat formatterDayMonthYearTime  = FastDateFormat.getInstance("dd.MM.yyyy HH:mm");

    private static volatile LocaleController Instance = null;

    /**
     * Double-checked locking: volatile ensures that a thread seeing a non-null Instance also sees
     * it fully built, and the local copy reads the volatile field only once on the fast path.
     */
    public static LocaleController getInstance() {
        LocaleController localInstance = Instance;
        if (localInstance == null) {
            synchronized (LocaleController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new LocaleController();
                }
            }
        }
        return localInstance;
    }

    public static String stringShortTime(long time) {
        // Seconds are multiplied by 1000 because Date expects milliseconds, so 90 becomes 90000.
        return formatterShortTime.format(new Date(time * 1000));
    }

    public static String stringMessagesDateDivider(long time) {
        // The same Calendar first captures today's day and year, then is moved to the message
        // time.
        Calendar newDate = Calendar.getInstance();
        int day = newDate.get(Calendar.DAY_OF_YEAR);
        int year = newDate.get(Calendar.YEAR);
        newDate.setTimeInMillis(time * 1000);
        int newDay = newDate.get(Calendar.DAY_OF_YEAR);
        int newYear = newDate.get(Calendar.YEAR);
        // Checks run in order: same day, then previous day of the same year, then same year, then
        // any other year. Example: today is day 45, so day 44 gives "Yesterday" and day 20 gives
        // the day of month, a space and the month name (Calendar.MONTH is 0-based, hence +1).
        // Because the yesterday test needs an equal year, a message from the last day of the
        // previous year falls through to dd.MM.yyyy.
        return (newDay == day && year == newYear) ? getString("Today", R.string.Today) : newDay + 1 == day && year == newYear ? getString("Yesterday", R.string.Yesterday) : (year == newYear) ? (newDate.get(Calendar.DAY_OF_MONTH) + " " + getInstance().getMonthNameMessagesDateDivider(newDate.get(Calendar.MONTH) + 1)) : formatterDayMonthYear.format(new Date(time * 1000));
    }

    /**
     * The text comes only from the resource id, looked up through the application context.
     */
    public static String getString(String key, int res) {
        Context context = AppController.getInstance();
        return context.getString(res);
    }

    /**
     * month is 0-based like Calendar.MONTH. Example: (5, 0, y) yields "05.01." followed by y
     * unpadded.
     */
    public static String getFullFormatDate(Integer day, Integer month, Integer year) {
        month++;
        String paddedDay = day < 10 ? "0" + day : "" + day;
        String paddedMonth = month < 10 ? "0" + month : "" + month;
        return paddedDay + "." + paddedMonth + "." + year;
    }

    /**
     * Expects 1 to 12 and returns the Russian month name in the form used after a day number; any
     * other value gives "Invalid month".
     */
    public static String getMonthNameMessagesDateDivider(int month) {
        String monthText = "";
        switch (month) {
            case 1:
                monthText = "января";
                break;
            case 2:
                monthText = "февраля";
                break;
            case 3:
                monthText = "марта";
                break;
            case 4:
                monthText = "апреля";
                break;
            case 5:
                monthText = "мая";
                break;
            case 6:
                monthText = "июня";
                break;
            case 7:
                monthText = "июля";
                break;
            case 8:
                monthText = "августа";
                break;
            case 9:
                monthText = "сентября";
                break;
            case 10:
                monthText = "октября";
                break;
            case 11:
                monthText = "ноября";
                break;
            case 12:
                monthText = "декабря";
                break;
            default:
                monthText = "Invalid month";
                break;
        }
        return monthText;
    }
}
