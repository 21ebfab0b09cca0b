// Stand-in for the host framework's message log: formats messages from a resource bundle and
// writes them to standard output, prefixed by the component. Trace lines are written only when
// the setting storwatch.trace is true.
package COM.ibm.storage.storwatch.core;

import COM.ibm.storage.storwatch.coreimpl.StorWatchServlet;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageWriter {
   private Locale locale;
   private String component;
   private ResourceBundle bundle;

   MessageWriter(Locale locale, String component, String bundleName) {
      this.locale = locale;
      this.component = component;
      try {
         bundle = ResourceBundle.getBundle(bundleName, locale);
      } catch (MissingResourceException e) {
         System.out.println(component + ": no message bundle " + bundleName);
      }
   }

   public String format(String key) {
      return format(key, null);
   }

   /** A key the bundle lacks is taken as ready text. */
   public String format(String key, Object[] args) {
      if (bundle == null || !bundle.containsKey(key)) {
         return key;
      }
      return new MessageFormat(bundle.getString(key), locale).format(args);
   }

   public void writeMsg(String key) {
      writeMsg(key, null);
   }

   public void writeMsg(String key, Object[] args) {
      System.out.println(component + ": " + format(key, args));
   }

   public void trace(String key) {
      trace(key, null);
   }

   public void trace(String key, Object[] args) {
      if (tracing()) {
         System.out.println(component + " trace: " + format(key, args));
      }
   }

   public void traceEntry(String method) {
      trace("entry " + method);
   }

   public void traceExit(String method) {
      trace("exit " + method);
   }

   public void writeException(Throwable e) {
      System.out.println(component + ": " + e);
   }

   public void traceException(Throwable e) {
      if (tracing()) {
         e.printStackTrace(System.out);
      }
   }

   private boolean tracing() {
      return "true".equals(StorWatchServlet.getProperty("storwatch.trace"));
   }
}
