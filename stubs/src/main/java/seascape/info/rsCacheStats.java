// Stand-in for the storage server's data classes: cumulative cache counters of one volume at a time stamp.
package seascape.info;

import java.io.Serializable;
import java.util.Date;

public class rsCacheStats implements Serializable {
   private int lssAddress, volumeNumber;
   private String rankName, timeZone;
   private Date timeStamp;
   private rsCacheIO normalIO, sequentialIO;
   private long[] ops;

   /**
    * ops holds, in this order: disk to cache, sequential disk to cache, cache to disk, record
    * mode reads, record cache read misses, fast writes, sequential fast writes, delayed fast writes.
    */
   public rsCacheStats(int lssAddress, int volumeNumber, String rankName, Date timeStamp, String timeZone,
                       rsCacheIO normalIO, rsCacheIO sequentialIO, long[] ops) {
      this.lssAddress = lssAddress;
      this.volumeNumber = volumeNumber;
      this.rankName = rankName;
      this.timeStamp = timeStamp;
      this.timeZone = timeZone;
      this.normalIO = normalIO;
      this.sequentialIO = sequentialIO;
      this.ops = ops;
   }

   public int lssAddress() { return lssAddress; }
   public int volumeNumber() { return volumeNumber; }
   public String rankName() { return rankName; }
   public Date timeStamp() { return timeStamp; }
   public String getStimeZone() { return timeZone; }
   public rsCacheIO normalIO() { return normalIO; }
   public rsCacheIO sequentialIO() { return sequentialIO; }
   public long dtcOps() { return ops[0]; }
   public long dtcSequentialOps() { return ops[1]; }
   public long ctdOps() { return ops[2]; }
   public long rmrOps() { return ops[3]; }
   public long rcrMisses() { return ops[4]; }
   public long dfwOps() { return ops[5]; }
   public long dfwSequentialOps() { return ops[6]; }
   public long dfwDelayedOps() { return ops[7]; }
   /** The stand-in measures every volume. */
   public boolean isCacheAvailable() { return true; }
}
