// Stand-in for the download site http://downloads.example/javadl/, which cannot be reached from here.
// Run as: java stubs/DownloadServer.java PORT FOLDER
// It answers a GET for /javadl/NAME with the bytes of FOLDER/NAME, and 404 where there is no such file.
// The program reaches it as its HTTP proxy: java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT ...
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadServer {

  public static void main(String[] args) throws Exception {
    File folder = new File(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/javadl/", exchange -> {
      File file = new File(folder, exchange.getRequestURI().getPath().substring("/javadl/".length()));
      if (!file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(bytes);
        }
      }
      exchange.close();
    });
    server.start();
    System.out.println("Serving " + folder.getAbsolutePath() + " on port " + args[0]);
  }
}
