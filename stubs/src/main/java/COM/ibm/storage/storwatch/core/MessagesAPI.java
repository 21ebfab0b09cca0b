// Stand-in for the host framework: makes the message writers of the tasks.
package COM.ibm.storage.storwatch.core;

import java.util.Locale;

public class MessagesAPI {
   public MessageWriter createMessageWriter(Locale locale, String component, String bundle, Schedule schedule) {
      return new MessageWriter(locale, component, bundle);
   }
}
