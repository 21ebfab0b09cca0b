// Stand-in for the storage server's data classes: where and how often the machine sends statistics.
package seascape.info;

import java.io.Serializable;

public class rsStatsConfig implements Serializable {
   private boolean active;
   private String receiver;
   private int portNumber, frequency;

   public rsStatsConfig(boolean active, String receiver, int portNumber, int frequency) {
      this.active = active;
      this.receiver = receiver;
      this.portNumber = portNumber;
      this.frequency = frequency;
   }

   public boolean isActive() { return active; }
   public String receiver() { return receiver; }
   public int portNumber() { return portNumber; }
   /** Seconds between statistics. */
   public int frequency() { return frequency; }
}
