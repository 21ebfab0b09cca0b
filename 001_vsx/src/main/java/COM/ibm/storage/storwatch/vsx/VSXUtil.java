package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.MessageWriter;

import java.io.ObjectInputFilter;
import java.util.StringTokenizer;

/**
 * Helpers shared by the VSX tasks.
 */
public class VSXUtil {

   /** The classes that a storage server's reply may hold; a reply with any other class is refused. */
   public static final ObjectInputFilter REPLY_FILTER =
         ObjectInputFilter.Config.createFilter("seascape.**;java.lang.*;java.util.Vector;java.util.Date;!*");

   /** Writes the exception to the message log, with its stack when tracing. */
   public static void logException(Exception e, MessageWriter mw) {
      mw.writeException(e);
      mw.traceException(e);
   }

   /**
    * Compares two dotted versions part by part, numerically where both parts are numbers.
    * Returns 0 when they are equal, 1 when a is newer and 2 when b is newer; a missing part
    * counts as 0.
    */
   public static int compareVersion(String a, String b, MessageWriter mw) {
      StringTokenizer ta = new StringTokenizer(a.trim(), ".");
      StringTokenizer tb = new StringTokenizer(b.trim(), ".");
      int result = 0;
      while (result == 0 && (ta.hasMoreTokens() || tb.hasMoreTokens())) {
         String pa = ta.hasMoreTokens() ? ta.nextToken() : "0";
         String pb = tb.hasMoreTokens() ? tb.nextToken() : "0";
         int c;
         try {
            c = Integer.compare(Integer.parseInt(pa), Integer.parseInt(pb));
         } catch (NumberFormatException e) {
            c = pa.compareTo(pb);
         }
         result = c > 0 ? 1 : c < 0 ? 2 : 0;
      }
      mw.trace(new StringBuffer("compareVersion ").append(a).append(" ").append(b).append(": ").append(result).toString());
      return result;
   }
}
