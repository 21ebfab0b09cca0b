package COM.ibm.storage.storwatch.vsx;

/**
 * Figures rolled up per array (rank).
 */
public class VSXRollupArray {

   /**
    * The fraction of the interval the array's disks were busy: the read and write response
    * times, plus the physical writes at the mean write response time, over the time all its
    * disks had (seconds * 1000 ms * ddms).
    */
   public static double deviceUtilitzation(long seconds, int ddms, int rtRead, int rtWrite, int ioWrites, long phyWrites) {
      if (seconds <= 0 || ddms <= 0) {
         return 0.0;
      }
      double writeTime = ioWrites > 0 ? (double) rtWrite / ioWrites : 0.0;
      return (rtRead + rtWrite + phyWrites * writeTime) / ((double) seconds * 1000.0 * ddms);
   }
}
