// Stand-in for the storage server's data classes: a volume on a rank.
package seascape.info;

import java.io.Serializable;

public class rsVolume implements Serializable {
   private int lssAddress, volumeNumber;
   private String rankName;

   public rsVolume(int lssAddress, int volumeNumber, String rankName) {
      this.lssAddress = lssAddress;
      this.volumeNumber = volumeNumber;
      this.rankName = rankName;
   }

   public int lssAddress() { return lssAddress; }
   public int volumeNumber() { return volumeNumber; }
   public String rankName() { return rankName; }
}
