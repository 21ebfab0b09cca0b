// Stand-in for the storage server's data classes: I/O requests and cache hits of one kind of I/O.
package seascape.info;

import java.io.Serializable;

public class rsCacheIO implements Serializable {
   private rsReadWrite ioRequests, cacheHits;

   public rsCacheIO(rsReadWrite ioRequests, rsReadWrite cacheHits) {
      this.ioRequests = ioRequests;
      this.cacheHits = cacheHits;
   }

   public rsReadWrite ioRequests() { return ioRequests; }
   public rsReadWrite cacheHits() { return cacheHits; }
}
