// Stand-in for the storage server's client library: writes each byte as two hex digits.
package seascape.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class rsOutputStreamPrintableHex extends OutputStream {
   private Writer out;

   public rsOutputStreamPrintableHex(Writer out) {
      this.out = out;
   }

   public void write(int b) throws IOException {
      out.write(Character.forDigit((b >> 4) & 0xf, 16));
      out.write(Character.forDigit(b & 0xf, 16));
   }

   public void flush() throws IOException {
      out.flush();
   }
}
