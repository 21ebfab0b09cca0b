// Stand-in for the storage server's client library: reads the meta tags of an HTML page.
package COM.ibm.storage.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLMetaTags {
   private static final Pattern META = Pattern.compile("<meta\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
   private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

   private Hashtable contents = new Hashtable();

   public HTMLMetaTags(BufferedReader page) throws IOException {
      StringBuffer text = new StringBuffer();
      for (String line = page.readLine(); line != null; line = page.readLine()) {
         text.append(line).append('\n');
      }
      Matcher meta = META.matcher(text);
      while (meta.find()) {
         String name = null, content = null;
         Matcher attribute = ATTRIBUTE.matcher(meta.group(1));
         while (attribute.find()) {
            String value = attribute.group(2) != null ? attribute.group(2)
                         : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            if (attribute.group(1).equalsIgnoreCase("name")) {
               name = value;
            } else if (attribute.group(1).equalsIgnoreCase("content")) {
               content = value;
            }
         }
         if (name != null && content != null) {
            contents.put(name, content);
         }
      }
   }

   /** The content of the meta tag of that name, or null. */
   public String getContent(String name) {
      return (String) contents.get(name);
   }
}
