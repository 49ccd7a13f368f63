package cyvavan.speechconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the program as its users do: a child java process in a working directory of its own, the answers on its standard input.
public class MainTest {
  private static final String ENTERS = new String(new char[20]).replace('\0', '\n');

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File dir;
  private int exitCode;

  private String run(String answers, String... options) throws Exception {
    if (dir == null) dir = tmp.newFolder();
    File input = tmp.newFile(), output = tmp.newFile();
    Files.write(input.toPath(), answers.getBytes());
    List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.addAll(Arrays.asList(options));
    command.addAll(Arrays.asList(
      "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + "ext/*", Main.class.getName()
    ));
    Process process = new ProcessBuilder(command).directory(dir)
      .redirectInput(input).redirectOutput(output).redirectErrorStream(true).start();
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

    String out = run("\n2\n" + dllOnly + "\n\n", "-Dos.name=Windows");
    assertEquals(out, 0, exitCode);
    assertFalse(out, out.contains("Exception") || new File(dir, "ECI.DLL").exists());

    out = run("\n2\n" + dllOnly + "\n" + both + "\nN\n", "-Dos.name=Windows");
    assertTrue(out, out.contains("Java Native Access"));
    assertEquals("dll", new String(Files.readAllBytes(new File(dir, "ECI.DLL").toPath())));
    assertEquals("ini", new String(Files.readAllBytes(new File(dir, "ECI.INI").toPath())));
  }
}
