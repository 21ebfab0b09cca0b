// Stand-in for the storage server: serves each machine file given on the command line on that
// file's address, port 80, until stopped.
//   java seascape.server.StorageServerStandIn <machine.properties> ...
// GET  /cgi/rsSsinit/3        the splash page, with the SerialNumber meta tag
// GET  /cgi/rsSsctrl/ExNew    a session ("ExSession N"), with Basic authentication
// POST /cgi/ibminfotransfer   the gateway: a printable-hex serialized request in, a serialized
//                             reply out; requests 3 and 2051 get the machine, request 2052 sets
//                             the statistics configuration
// While a configuration is active the machine sends an rsPerfStats to receiver:port every
// frequency seconds.
package seascape.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

import seascape.info.rsCacheIO;
import seascape.info.rsCacheStats;
import seascape.info.rsInfoVector;
import seascape.info.rsPerfStats;
import seascape.info.rsRank;
import seascape.info.rsRankStats;
import seascape.info.rsReadWrite;
import seascape.info.rsSeascape;
import seascape.info.rsStatsConfig;
import seascape.info.rsVPD;
import seascape.info.rsVolume;

public class StorageServerStandIn {
   private Properties machine = new Properties();
   private rsSeascape seascape;
   private int sessions;
   private volatile rsStatsConfig config;
   private Random random = new Random();
   private long[][] rankCounters;     // per rank: I/O read, write; response ms read, write; sectors read, write
   private long[][] volumeCounters;   // per volume: normal requests and hits, sequential ones, then the eight ops

   public static void main(String[] args) throws Exception {
      if (args.length == 0) {
         System.err.println("usage: StorageServerStandIn <machine.properties> ...");
         System.exit(2);
      }
      for (int i = 0; i < args.length; i++) {
         new StorageServerStandIn(args[i]);
      }
   }

   StorageServerStandIn(String file) throws IOException {
      FileInputStream in = new FileInputStream(file);
      machine.load(in);
      in.close();
      rsInfoVector ranks = new rsInfoVector();
      for (String rank : list("ranks")) {
         String[] f = rank.split(":", -1);
         ranks.addElement(new rsRank(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                                     Integer.parseInt(f[4]), f[5]));
      }
      rsInfoVector volumes = new rsInfoVector();
      for (String volume : list("volumes")) {
         String[] f = volume.split(":", -1);
         volumes.addElement(new rsVolume(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2]));
      }
      seascape = new rsSeascape(new rsVPD(get("serial"), get("type"), get("name"), get("codeLevel"), get("timeZone")),
                                ranks, volumes);
      rankCounters = new long[ranks.size()][6];
      volumeCounters = new long[volumes.size()][16];
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(get("address")), 80), 0);
      server.createContext("/", this::handle);
      server.start();
      System.out.println(get("serial") + ": serving " + file + " on " + get("address") + ":80");
   }

   private String get(String key) {
      return machine.getProperty(key, "").trim();
   }

   private String[] list(String key) {
      return get(key).length() == 0 ? new String[0] : get(key).split("\\s*,\\s*");
   }

   private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/cgi/rsSsinit/3")) {
         reply(exchange, 200, ("<html><head><meta name=\"SerialNumber\" content=\"" + get("serial")
                               + "\"></head><body>" + get("name") + "</body></html>\n").getBytes());
      } else if (!authorized(exchange)) {
         exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + get("serial") + "\"");
         reply(exchange, 401, "not authorized\n".getBytes());
      } else if (path.equals("/cgi/rsSsctrl/ExNew")) {
         reply(exchange, 200, ("ExSession " + nextSession() + "\n").getBytes());
      } else if (path.equals("/cgi/ibminfotransfer") && exchange.getRequestMethod().equals("POST")) {
         gateway(exchange);
      } else {
         reply(exchange, 404, "not found\n".getBytes());
      }
   }

   private boolean authorized(HttpExchange exchange) {
      String wanted = "Basic " + Base64.getEncoder().encodeToString((get("user") + ":" + get("password")).getBytes());
      return wanted.equals(exchange.getRequestHeaders().getFirst("Authorization"));
   }

   private synchronized int nextSession() {
      return ++sessions;
   }

   private void gateway(HttpExchange exchange) throws IOException {
      String body = new String(exchange.getRequestBody().readAllBytes(), "US-ASCII").trim();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(body)));
         int session = in.readInt();
         int transaction = in.readInt();
         in.readInt();
         rsRequest request = (rsRequest) in.readObject();
         Object info = seascape;
         if (request.requestID() == 2052) {
            configure((rsStatsConfig) in.readObject());
            info = config;
         } else if (request.requestID() != 3 && request.requestID() != 2051) {
            reply(exchange, 400, ("unknown request " + request.requestID() + "\n").getBytes());
            return;
         }
         ObjectOutputStream out = new ObjectOutputStream(bytes);
         out.writeInt(session);
         out.writeInt(transaction);
         out.writeInt(0);
         out.writeObject(new rsResponse(0, info));
         out.flush();
      } catch (ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
         reply(exchange, 400, ("bad request: " + e + "\n").getBytes());
         return;
      }
      reply(exchange, 200, bytes.toByteArray());
   }

   private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
   }

   private synchronized void configure(rsStatsConfig newConfig) {
      config = newConfig;
      System.out.println(get("serial") + ": statistics " + (newConfig.isActive() ? "to " + newConfig.receiver() + ":"
                         + newConfig.portNumber() + " every " + newConfig.frequency() + " s" : "off"));
      if (newConfig.isActive()) {
         Thread sender = new Thread(() -> send(newConfig), get("serial") + " statistics");
         sender.setDaemon(true);
         sender.start();
      }
   }

   /** Sends statistics until another configuration takes the place of this one. */
   private void send(rsStatsConfig active) {
      while (true) {
         try {
            Thread.sleep(active.frequency() * 1000L);
         } catch (InterruptedException e) {
            return;
         }
         if (config != active) {
            return;
         }
         try (Socket socket = new Socket(active.receiver(), active.portNumber())) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(statistics(active));
            out.flush();
         } catch (IOException e) {
            System.out.println(get("serial") + ": cannot send statistics to " + active.receiver() + ":"
                               + active.portNumber() + ": " + e.getMessage());
         }
      }
   }

   /** The counters grow by varying amounts for each second of the interval. */
   private synchronized rsPerfStats statistics(rsStatsConfig active) {
      long seconds = active.frequency();
      long now = System.currentTimeMillis();
      String timeZone = get("timeZone");
      if (get("codeLevel").compareTo("3.0") < 0) {
         // below code level 3.0 a machine stamps its own wall-clock time
         now += TimeZone.getTimeZone(timeZone).getOffset(now) - TimeZone.getDefault().getOffset(now);
      }
      Date stamp = new Date(now);
      rsInfoVector rankStats = new rsInfoVector();
      for (int r = 0; r < rankCounters.length; r++) {
         rsRank rank = (rsRank) seascape.ranks().elementAt(r);
         long[] c = rankCounters[r];
         long reads = grow(c, 0, seconds * (20 + random.nextInt(80)));
         long writes = grow(c, 1, seconds * (10 + random.nextInt(40)));
         grow(c, 2, reads * (2 + random.nextInt(6)));
         grow(c, 3, writes * (1 + random.nextInt(4)));
         grow(c, 4, reads * 8);
         grow(c, 5, writes * 8);
         rankStats.addElement(new rsRankStats(rank.lssAddress(), rank.rankName(), rank.numberOfDDMs(), stamp, timeZone,
                                              new rsReadWrite(c[0], c[1]), new rsReadWrite(c[2], c[3]),
                                              new rsReadWrite(c[4], c[5])));
      }
      rsInfoVector volStats = new rsInfoVector();
      for (int v = 0; v < volumeCounters.length; v++) {
         rsVolume volume = (rsVolume) seascape.volumes().elementAt(v);
         long[] c = volumeCounters[v];
         for (int kind = 0; kind < 8; kind += 4) {
            long reads = grow(c, kind, seconds * (5 + random.nextInt(40)));
            long writes = grow(c, kind + 1, seconds * (2 + random.nextInt(20)));
            grow(c, kind + 2, reads * (50 + random.nextInt(46)) / 100);
            grow(c, kind + 3, writes);
         }
         long recordReads = grow(c, 11, seconds * random.nextInt(10));
         grow(c, 8, c[0] - c[2] - c[8]);
         grow(c, 9, c[4] - c[6] - c[9]);
         grow(c, 10, c[1] + c[5] - c[10]);
         grow(c, 12, recordReads / 3);
         grow(c, 13, c[1] - c[13]);
         grow(c, 14, c[5] - c[14]);
         grow(c, 15, random.nextInt(3));
         volStats.addElement(new rsCacheStats(volume.lssAddress(), volume.volumeNumber(), volume.rankName(), stamp, timeZone,
                                              new rsCacheIO(new rsReadWrite(c[0], c[1]), new rsReadWrite(c[2], c[3])),
                                              new rsCacheIO(new rsReadWrite(c[4], c[5]), new rsReadWrite(c[6], c[7])),
                                              new long[] {c[8], c[9], c[10], c[11], c[12], c[13], c[14], c[15]}));
      }
      return new rsPerfStats(get("codeLevel"), Integer.parseInt(get("cluster")), get("serial"), get("hostname"),
                             active, rankStats, volStats);
   }

   private static long grow(long[] counters, int i, long by) {
      counters[i] += by;
      return by;
   }
}
