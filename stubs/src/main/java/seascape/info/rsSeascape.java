// Stand-in for the storage server's data classes: the whole machine: its VPD, ranks and volumes.
package seascape.info;

import java.io.Serializable;

public class rsSeascape implements Serializable {
   private rsVPD vpd;
   private rsInfoVector ranks, volumes;

   public rsSeascape(rsVPD vpd, rsInfoVector ranks, rsInfoVector volumes) {
      this.vpd = vpd;
      this.ranks = ranks;
      this.volumes = volumes;
   }

   public rsVPD vpd() { return vpd; }
   public rsInfoVector ranks() { return ranks; }
   public rsInfoVector volumes() { return volumes; }

   /** Checks that each volume lies on a rank of the machine. */
   public void performLink() throws Exception {
      for (int v = 0; v < volumes.size(); v++) {
         rsVolume volume = (rsVolume) volumes.elementAt(v);
         boolean found = false;
         for (int r = 0; r < ranks.size() && !found; r++) {
            rsRank rank = (rsRank) ranks.elementAt(r);
            found = rank.lssAddress() == volume.lssAddress() && rank.rankName().equals(volume.rankName());
         }
         if (!found) {
            throw new Exception("volume " + volume.volumeNumber() + " names rank " + volume.rankName()
                                + " of lss " + volume.lssAddress() + ", which the machine lacks");
         }
      }
   }
}
