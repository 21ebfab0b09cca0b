// Stand-in for the storage server's data classes: cumulative counters of one rank at a time stamp.
package seascape.info;

import java.io.Serializable;
import java.util.Date;

public class rsRankStats implements Serializable {
   private int lssAddress, numberOfDDMs;
   private String rankName, timeZone;
   private Date timeStamp;
   private rsReadWrite ioRequests, responseTime, fbsOps;

   /** responseTime in milliseconds, fbsOps in sectors of sectorSize() bytes. */
   public rsRankStats(int lssAddress, String rankName, int numberOfDDMs, Date timeStamp, String timeZone,
                      rsReadWrite ioRequests, rsReadWrite responseTime, rsReadWrite fbsOps) {
      this.lssAddress = lssAddress;
      this.rankName = rankName;
      this.numberOfDDMs = numberOfDDMs;
      this.timeStamp = timeStamp;
      this.timeZone = timeZone;
      this.ioRequests = ioRequests;
      this.responseTime = responseTime;
      this.fbsOps = fbsOps;
   }

   public int lssAddress() { return lssAddress; }
   public String rankName() { return rankName; }
   public int numberOfDDMs() { return numberOfDDMs; }
   public Date timeStamp() { return timeStamp; }
   public String getStimeZone() { return timeZone; }
   public rsReadWrite ioRequests() { return ioRequests; }
   public rsReadWrite responseTime() { return responseTime; }
   public rsReadWrite fbsOps() { return fbsOps; }
   public int sectorSize() { return 512; }
   /** The stand-in measures every rank. */
   public boolean isInformationAvailable() { return true; }
}
