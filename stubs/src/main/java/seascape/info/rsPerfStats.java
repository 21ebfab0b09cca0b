// Stand-in for the storage server's data classes: one statistics record that a machine sends.
package seascape.info;

import java.io.Serializable;

public class rsPerfStats implements Serializable {
   private String interfaceVersion, machineSerial, hostname;
   private int clusterNumber;
   private rsStatsConfig configChanges;
   private rsInfoVector rankStats, volStats;

   public rsPerfStats(String interfaceVersion, int clusterNumber, String machineSerial, String hostname,
                      rsStatsConfig configChanges, rsInfoVector rankStats, rsInfoVector volStats) {
      this.interfaceVersion = interfaceVersion;
      this.clusterNumber = clusterNumber;
      this.machineSerial = machineSerial;
      this.hostname = hostname;
      this.configChanges = configChanges;
      this.rankStats = rankStats;
      this.volStats = volStats;
   }

   public String interfaceVersion() { return interfaceVersion; }
   public int clusterNumber() { return clusterNumber; }
   public String machineSerial() { return machineSerial; }
   public String hostname() { return hostname; }
   /** The statistics configuration the machine holds. */
   public rsStatsConfig getConfigChanges() { return configChanges; }
   public rsInfoVector getRankStats() { return rankStats; }
   public rsInfoVector getVolStats() { return volStats; }
}
