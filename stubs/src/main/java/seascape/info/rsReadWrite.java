// Stand-in for the storage server's data classes: a pair of read and write counters.
package seascape.info;

import java.io.Serializable;

public class rsReadWrite implements Serializable {
   private long read, write;

   public rsReadWrite(long read, long write) {
      this.read = read;
      this.write = write;
   }

   public long read() { return read; }
   public long write() { return write; }
}
