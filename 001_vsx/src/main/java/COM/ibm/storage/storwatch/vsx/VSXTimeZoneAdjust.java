package COM.ibm.storage.storwatch.vsx;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Storage servers below code level 3.0 stamp statistics with their own wall-clock time. This
 * moves such a time stamp from the storage server's time zone to the local one.
 */
public class VSXTimeZoneAdjust {

   /** The instant at which the wall clock of timeZone showed the time that date shows here. */
   public Date getAsDate(Date date, String timeZone) {
      Calendar local = Calendar.getInstance();
      local.setTime(date);
      Calendar server = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
      server.clear();
      server.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE),
                 local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
      server.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
      return server.getTime();
   }
}
