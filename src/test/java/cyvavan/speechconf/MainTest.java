/*
 * Runs the configurator's Main class in a separate JVM, with scripted answers on its standard
 * input, then checks its console text, exit code, properties file and any files it leaves in its
 * working directory. A class-level setup writes the files to be served, starts the DownloadServer
 * script on a free port and waits until it accepts connections. Each test then calls run one or
 * more times, and config reads the properties file from the directory of the latest run. Runs
 * within one test share that directory, so a later run sees what an earlier one installed.
 */
package cyvavan.speechconf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Native;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the program as its users do: a child java process in a working directory of its own, the answers on its standard input.
public class MainTest {
  /**
   * Twenty newlines: the array starts as twenty NUL characters and each is replaced, so later
   * prompts get empty answers and keep their defaults.
   */
  private static final String ENTERS = new String(new char[20]).replace('\0', '\n');
  /**
   * Launcher of the runtime running the tests, used for both the child processes and the server.
   */
  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

  // The stand-in for the download site, serving the files written here; the program reaches it as its HTTP proxy.
  @ClassRule
  public static TemporaryFolder served = new TemporaryFolder();
  private static Process server;
  private static int port;

  @BeforeClass
  public static void startDownloadServer() throws Exception {
    // Each file holds "bytes of NAME", so downloads can be compared byte for byte with what was
    // served.
    for (String name : new String[]{"easysapi.dll", "jfwapi.dll", "javajfwapi.dll", "speechd.jar", "jsapi.jar",
      "freetts.jar", "en_us.jar", "cmu_us_kal.jar", "cmulex.jar"}) {
      Files.write(new File(served.getRoot(), name).toPath(), ("bytes of " + name).getBytes());
    }
    // The jar holding JNA's Native class is served as jna.jar, so a downloaded jna.jar is a real
    // library that a later run can load from ext.
    Files.copy(Paths.get(Native.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
      new File(served.getRoot(), "jna.jar").toPath());
    // Port 0 lets the OS choose a free port; the socket is closed so the server can bind that
    // port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    server = new ProcessBuilder(JAVA, "stubs/DownloadServer.java", "" + port, served.getRoot().getPath()).inheritIO().start();
    // Up to 101 connection attempts 200 ms apart (about 20 s); the last failure is rethrown.
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (IOException e) {
        if (i == 100) throw e;
        Thread.sleep(200);
      }
    }
  }

  @AfterClass
  public static void stopDownloadServer() {
    server.destroy();
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Null at the start of each test, since JUnit makes a new instance per test; the first run
   * creates the folder and later runs reuse it.
   */
  private File dir;
  private int exitCode;

  /**
   * Options go before -cp and the class name, so they become JVM system properties such as
   * os.name.
   */
  private String run(String answers, String... options) throws Exception {
    if (dir == null) dir = tmp.newFolder();
    File input = tmp.newFile(), output = tmp.newFile();
    Files.write(input.toPath(), answers.getBytes());
    List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port));
    command.addAll(Arrays.asList(options));
    command.addAll(Arrays.asList(
      "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + "ext/*", Main.class.getName()
    ));
    Process process = new ProcessBuilder(command).directory(dir)
      .redirectInput(input).redirectOutput(output).redirectErrorStream(true).start();
    // Waiting for exit before reading means the merged stdout and stderr file is complete.
    exitCode = process.waitFor();
    return new String(Files.readAllBytes(output.toPath()));
  }

  private Properties config() throws Exception {
    Properties p = new Properties();
    try (Reader r = new FileReader(new File(dir, "ttscfg.properties"))) {
      p.load(r);
    }
    return p;
  }

  @Test
  public void customCommandSavesTypedValuesWithEscapes() throws Exception {
    // The child receives a literal backslash-t and backslash-n, and the saved value holds a real
    // tab and newline.
    String out = run("\n6\nspd-say -e\n\\tinit\\nnext\n" + ENTERS);
    assertTrue(out, out.contains("Welcome to the speech configurator.") && out.contains("7 : Custom speaking server"));
    Properties p = config();
    assertEquals("spd-say -e", p.getProperty("command"));
    assertEquals("\tinit\nnext", p.getProperty("initializingCommands"));
    assertEquals(3, p.size());
  }

  @Test
  public void defaultsKeptOnEnterNameTheInterface() throws Exception {
    run("\n7\n" + ENTERS);
    Properties p = config();
    assertEquals("cmdsocket", p.getProperty("driver"));
    assertEquals(1, p.size());
  }

  @Test
  public void windowsOnlyDriverDeclinedConfiguresNothing() throws Exception {
    // Overriding os.name makes the Windows check fail on any host; N then declines.
    String out = run("\n1\nN\n", "-Dos.name=Linux");
    assertTrue(out, out.contains("only available on windows"));
    assertEquals(0, exitCode);
    assertFalse(new File(dir, "ttscfg.properties").exists());
  }

  @Test
  public void eloquenceOnWindowsAsksUntilBothFilesAreFound() throws Exception {
    File dllOnly = tmp.newFolder(), both = tmp.newFolder();
    Files.write(new File(dllOnly, "ECI.DLL").toPath(), "dll".getBytes());
    Files.write(new File(both, "ECI.DLL").toPath(), "dll".getBytes());
    Files.write(new File(both, "ECI.INI").toPath(), "ini".getBytes());

    // Only the DLL is found, and the empty answer ends the run with exit 0 and nothing copied.
    String out = run("\n2\n" + dllOnly + "\n\n", "-Dos.name=Windows");
    assertEquals(out, 0, exitCode);
    assertFalse(out, out.contains("Exception") || new File(dir, "ECI.DLL").exists());

    // The rejected folder is asked again, the complete one is accepted and N declines the JNA
    // download.
    out = run("\n2\n" + dllOnly + "\n" + both + "\nN\n", "-Dos.name=Windows");
    assertTrue(out, out.contains("Java Native Access"));
    assertEquals("dll", new String(Files.readAllBytes(new File(dir, "ECI.DLL").toPath())));
    assertEquals("ini", new String(Files.readAllBytes(new File(dir, "ECI.INI").toPath())));
  }

  @Test
  public void downloadsWhatEachInterfaceNeeds() throws Exception {
    // Each job holds its answers, the subfolder of the working directory where files land ("" is
    // the directory itself), and the expected file names.
    String[][] jobs = {
      {"1\nY\nY\n", "", "easysapi.dll"},
      {"2\nY\n", "ext", "jna.jar"},
      {"3\nY\nY\n", "", "jfwapi.dll", "javajfwapi.dll"},
      {"5\nY\n", "ext", "jsapi.jar", "freetts.jar", "en_us.jar", "cmu_us_kal.jar", "cmulex.jar"},
      {"4\nY\n", "ext", "speechd.jar"}
    };
    for (String[] job : jobs) {
      dir = null;
      String out = run("\n" + job[0] + ENTERS, "-Dos.name=Linux");
      File target = new File(dir, job[1]);
      // The trailing newline makes the whole path match, not just a prefix.
      assertTrue(out, out.contains("Installation directory : " + target.getAbsolutePath() + "\n"));
      assertTrue(out, out.contains("KB downloaded. Speed :"));
      for (int i = 2; i < job.length; i++) {
        assertArrayEquals(job[i], Files.readAllBytes(new File(served.getRoot(), job[i]).toPath()),
          Files.readAllBytes(new File(target, job[i]).toPath()));
      }
      assertTrue(config().containsKey("driver"));
    }
    // The last job, Speech dispatcher, keeps its own defaults
    Properties p = config();
    assertEquals("localhost", p.getProperty("host"));
    assertEquals("6560", p.getProperty("port"));
  }

  @Test
  public void declinedDownloadConfiguresNothing() throws Exception {
    run("\n5\nN\n" + ENTERS);
    assertEquals(0, exitCode);
    // An empty listing shows that nothing was written, not even the properties file.
    assertArrayEquals(new String[0], dir.list());
  }

  @Test
  public void installedLibraryIsFoundOnTheNextStart() throws Exception {
    run("\n2\nY\n" + ENTERS);
    // The second run reuses the directory where jna.jar was installed under ext, so it skips the
    // JNA prompt and goes straight to voice settings.
    String out = run("\n2\n" + ENTERS);
    assertFalse(out, out.contains("Java Native Access"));
    assertTrue(out, out.contains("breathiness : "));
  }
}
