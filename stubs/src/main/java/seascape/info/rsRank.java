// Stand-in for the storage server's data classes: a rank (array) of disks. format is FB, CKD or empty when unformatted.
package seascape.info;

import java.io.Serializable;

public class rsRank implements Serializable {
   private int lssAddress, clusterNumber, numberOfDDMs, capacityGB;
   private String rankName, format;

   public rsRank(int lssAddress, String rankName, int clusterNumber, int numberOfDDMs, int capacityGB, String format) {
      this.lssAddress = lssAddress;
      this.rankName = rankName;
      this.clusterNumber = clusterNumber;
      this.numberOfDDMs = numberOfDDMs;
      this.capacityGB = capacityGB;
      this.format = format;
   }

   public int lssAddress() { return lssAddress; }
   public String rankName() { return rankName; }
   public int clusterNumber() { return clusterNumber; }
   public int numberOfDDMs() { return numberOfDDMs; }
   public int capacityGB() { return capacityGB; }
   public String format() { return format; }
}
