/*
 * Sums the capacity of a machine's ranks, taken from its rsSeascape, into a total and three
 * per-format counters that VSXCapacityUpdateDB stores in VMCAP.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.MessageWriter;

import seascape.info.rsInfoVector;
import seascape.info.rsRank;
import seascape.info.rsSeascape;

/**
 * The capacity of a machine in GB: the sum over its ranks, in total and by format (FB, CKD and
 * unformatted).
 */
public class VSXCapacityInfoData {
   private MessageWriter messageWriter;
   /**
    * The counters start at zero and extractCapacityData only adds to them, so calling it twice on
    * one object doubles every figure.
    */
   private int totalGB;
   private int fbGB;
   private int ckdGB;
   private int unformattedGB;

   public VSXCapacityInfoData(MessageWriter mw) {
      messageWriter = mw;
   }

   public void extractCapacityData(rsSeascape seascape) {
      messageWriter.traceEntry("VSXCapacityInfoData.extractCapacityData");
      rsInfoVector ranks = seascape.ranks();
      for (int i = 0; i < ranks.size(); i++) {
         rsRank rank = (rsRank) ranks.elementAt(i);
         // A null or unknown format counts as unformatted; ranks of 420 FB, 315 CKD and 210 with
         // no format give a total of 945, split 420, 315 and 210.
         String format = rank.format() == null ? "" : rank.format().trim();
         totalGB += rank.capacityGB();
         if (format.equals("FB")) {
            fbGB += rank.capacityGB();
         } else if (format.equals("CKD")) {
            ckdGB += rank.capacityGB();
         } else {
            unformattedGB += rank.capacityGB();
         }
      }
      messageWriter.traceExit("VSXCapacityInfoData.extractCapacityData");
   }

   public int getTotalGB() {
      return totalGB;
   }

   public int getFbGB() {
      return fbGB;
   }

   public int getCkdGB() {
      return ckdGB;
   }

   public int getUnformattedGB() {
      return unformattedGB;
   }
}
