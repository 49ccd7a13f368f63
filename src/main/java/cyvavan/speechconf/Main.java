/*
 * Runs an interactive console setup that asks the user to pick a speech output driver, fetches or
 * copies the native files and libraries that driver needs, then asks for driver parameters and
 * saves them to ttscfg.properties in the working directory. The chosen number indexes the parallel
 * interfaces, drivers and drvparams arrays, so all three must keep the same order. The copy
 * helpers and classExists serve the dependency step. Answering anything but yes, or giving an
 * empty install path, calls System.exit before any configuration is written. Parameter defaults
 * come from a classpath resource named after the chosen driver key.
 */
package cyvavan.speechconf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.util.Properties;

public class Main {

  /**
   * Creates the destination's parent directories first, since a download may target an extension
   * directory that does not exist yet. getAbsoluteFile keeps the parent non-null for bare names
   * like "easysapi.dll". The copy prints progress.
   */
  public static void copy(URL src, File dst) throws IOException {
    dst.getAbsoluteFile().getParentFile().mkdirs();
    copy(src.openStream(), dst, false);
  }

  /**
   * Copies a local file without progress output and without creating parent directories, so dst's
   * directory must already exist.
   */
  public static void copy(File src, File dst) throws IOException {
    copy(new FileInputStream(src), dst, true);
  }

  /**
   * Streams src into dst in 4096-byte chunks. Both streams are closed by the try block even if a
   * read or write fails. When quiet is false, a progress line is redrawn after every chunk.
   */
  public static void copy(InputStream src, File dst, boolean quiet) throws IOException {
    String message = "";
    try (BufferedInputStream bin = new BufferedInputStream(src);
      BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(dst))) {
      byte[] buffer = new byte[4096];
      int nread, ntotal = 0;
      long time = System.currentTimeMillis();
      // read returns -1 at end of stream, which ends the loop.
      while ((nread = bin.read(buffer, 0, buffer.length)) > 0) {
        bout.write(buffer, 0, nread);
        ntotal += nread;
        if (!quiet) {
          // Deleting old message
          for (int i = 0; i < message.length(); i++)
            System.out.print('\b');
          // Speed is bytes divided by elapsed milliseconds, which approximates kilobytes per
          // second. For example, 512000 bytes after 250 ms prints 2048.00.
          message = String.format(
            "%6.0fKB downloaded. Speed : %8.2fKB/s",
            ntotal / 1024D,
            1D * ntotal / (System.currentTimeMillis() - time)
          );
          System.out.print(message);
        }
      }
    }
    // Ends the progress line so later output starts on a fresh line.
    if (!quiet) System.out.println();
  }

  /**
   * Class.forName also initializes the class when it is found. Only ClassNotFoundException maps to
   * false; other linkage errors propagate.
   */
  public static boolean classExists(String className) {
    try {
      Class.forName(className);
    } catch (ClassNotFoundException e) {
      return false;
    }
    return true;
  }

  public static void main(String[] args) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // java.ext.dirs may list several directories separated by the platform path separator, and
    // only the first is used. On Unix, "a:b" becomes "a". When the property is unset, the relative
    // directory "ext" is used.
    String extpath = System.getProperty("java.ext.dirs", "ext");
    int sep = extpath.indexOf(File.pathSeparatorChar);
    if (sep >= 0) extpath = extpath.substring(0, sep);
    File extdir = new File(extpath);
    System.out.println(
      "Welcome to the speech configurator.\r\n" +
        "This program will help you to configure speech output for Example Studio's games"
    );
    System.out.println("Press enter to continue...");
    in.readLine();

    // Lower-cased so the later contains("windows") checks match any capitalization of the OS name.
    String os = System.getProperty("os.name").trim().toLowerCase();
    String[] interfaces = {
      "SAPI5\t\tWindows only",
      "Eloquence speech\t\tWindows and linux",
      "Native jaws support\t\tWindows only, heavy discouraged",
      "Speech dispatcher",
      "Free TTS / Java speech API",
      "Custom command line program with stdin support",
      "Custom speaking server with TCP/IP support"
    };
    // Driver keys are written to the saved configuration and also name the defaults resource, for
    // example "/sapi.properties" for choice 1.
    String[] drivers = {"sapi", "eci", "jfw", "speechd", "freetts", "cmdproc", "cmdsocket"};
    // Each row lists the parameter names prompted for the driver at the same index. Empty rows
    // mean only the resource defaults are saved.
    String[][] drvparams = {
      {},
      new String[]{
        "language",
        "volume",
        "rate",
        "pitch",
        "pitchFluctuation",
        "gender",
        "headSize",
        "roughness",
        "breathiness"
      },
      {},
      new String[]{
        "application",
        "component",
        "user",
        "host",
        "port",
        "outputModule",
        "language",
        "voice",
        "synthesisVoice",
        "priority",
        "pitch",
        "rate",
        "volume"
      },
      new String[]{
        "voiceGender",
        "voiceAge",
        "voiceName",
        "voiceStyle",
        "engine"
      },
      new String[]{
        "command",
        "initializingCommands",
        "rate",
        "volume",
        "cmd_say",
        "cmd_sayInterrupt",
        "cmd_pause",
        "cmd_resume",
        "cmd_setRate",
        "cmd_getRate",
        "cmd_setVolume",
        "cmd_getVolume",
        "minVolume",
        "maxVolume",
        "minRate",
        "maxRate"
      },
      new String[]{
        "host",
        "port",
        "initializingCommands",
        "rate",
        "volume",
        "cmd_say",
        "cmd_sayInterrupt",
        "cmd_pause",
        "cmd_resume",
        "cmd_setRate",
        "cmd_getRate",
        "cmd_setVolume",
        "cmd_getVolume",
        "minVolume",
        "maxVolume",
        "minRate",
        "maxRate"
      },
      new String[]{
      },
    };
    System.out.println("Please select the speech interface you want to use from the list below : ");
    for (int i = 0; i < drivers.length; i++) {
      System.out.printf("%d : %s%n", i + 1, interfaces[i]);
    }
    int result = -1;
    // The user enters a 1-based number that is stored 0-based, so "3" gives 2. Non-numeric input
    // leaves result unchanged, still out of range on the first pass, so the prompt repeats until a
    // listed number is entered.
    while (result < 0 || result >= drivers.length) {
      System.out.print("Make your choice : ");
      try {
        result = Integer.parseInt(in.readLine().trim()) - 1;
      } catch (NumberFormatException e) {
      }
    }

    System.out.printf("You selected :%n%s%n", interfaces[result]);
    // Choices 1 and 3 need Windows-only native code. Elsewhere, continuing requires an answer
    // starting with y or Y.
    if ((result == 0 || result == 2) && !os.contains("windows")) {
      System.out.println(
        "WARNING : This driver is only available on windows. Do you want to continue ?\r\n" +
          "Type Y for yes or N for no. By answering no, no configuration will be done."
      );
      if (!in.readLine().toLowerCase().startsWith("y")) System.exit(0);
    }
    if (result == 1) {
      if (os.contains("windows")) {
        // Copy ECI.DLL and ECI.INI into the working directory if they aren't there yet
        File eloquencedir = new File("C:\\Program files\\freedom scientific\\shared\\eloquence\\6.1\\");
        File eloquenceDLL = new File(eloquencedir, "ECI.DLL");
        File eloquenceINI = new File(eloquencedir, "ECI.INI");
        File localDLL = new File("ECI.DLL");
        File localINI = new File("ECI.INI");
        // Keeps asking until both ECI files exist in the given directory. An empty line exits
        // without configuring.
        while (!eloquenceDLL.exists() || !eloquenceINI.exists()) {
          System.out.println("Could not find eloquence on your system. Please type in the path where eloquence is installed");
          System.out.println("Eloquence path : <Current value : " + eloquencedir.getAbsolutePath() + ">");
          System.out.print("Eloquence path : ");
          String s = in.readLine();
          if (s.equals("")) System.exit(0);
          eloquencedir = new File(s);
          eloquenceDLL = new File(eloquencedir, "ECI.DLL");
          eloquenceINI = new File(eloquencedir, "ECI.INI");
        }
        // Existing copies in the working directory are kept, never overwritten.
        if (!localDLL.exists()) {
          copy(eloquenceDLL, localDLL);
        }
        if (!localINI.exists()) {
          copy(eloquenceINI, localINI);
        }
      }
      // The driver needs JNA on the classpath on any OS. A missing library is downloaded into the
      // first extension directory.
      if (!classExists("com.sun.jna.Native")) {
        System.out.println(
          "This eloquence driver requires Java Native Access (JNA) library. Do you want to download and install it now ?\r\n" +
            "Size : about 900 KB\r\n" +
            "Source : https://jna.dev.java.net/\r\n" +
            "Installation directory : " + extdir.getAbsolutePath()
        );
        System.out.println("Type Y for yes or N for no. By answering no, nothing will be configured.");
        if (!in.readLine().toLowerCase().startsWith("y")) System.exit(0);
        URL jnadl = new URL("http://downloads.example/javadl/jna.jar");
        File jnaFile = new File(extdir, "jna.jar");
        System.out.println("Downloading jna.jar...");
        copy(jnadl, jnaFile);
      }
    }
    if (result == 0) {
      File easysapi = new File("easysapi.dll");
      // The DLL is looked up in, and downloaded to, the working directory.
      if (!easysapi.exists()) {
        System.out.println(
          "This driver requires the file easysapi.dll.\r\n" +
            " Do you want to download it now ?\r\n" +
            "Size : about 20KB\r\n" +
            "Source : http://downloads.example/\r\n" +
            "Installation directory : " + new File(easysapi.getAbsolutePath()).getParentFile().getAbsolutePath()
        );
        System.out.println("Type Y for yes or N for no. By answering no, nothing will be configured.");
        if (!in.readLine().toLowerCase().startsWith("y")) System.exit(0);
        URL src = new URL("http://downloads.example/javadl/easysapi.dll");
        System.out.println("Downloading " + easysapi.getName() + "...");
        copy(src, easysapi);
      }
    }
    if (result == 2) {
      File jfwapi = new File("jfwapi.dll");
      File jjfwapi = new File("javajfwapi.dll");
      // If either library is missing, both are downloaded again, overwriting any one already
      // present.
      if (!jfwapi.exists() || !jjfwapi.exists()) {
        System.out.println(
          "This driver requires the files jfwapi.dll and javajfwapi.dll. " +
            "Do you want to download them now ?\r\n" +
            "Size : about 25KB\r\n" +
            "Source : multiple\r\n" +
            "Installation directory : " + new File(jfwapi.getAbsolutePath()).getParentFile().getAbsolutePath()
        );
        System.out.println("Type Y for yes or N for no. By answering no, nothing will be configured.");
        if (!in.readLine().toLowerCase().startsWith("y")) System.exit(0);
        URL src = new URL("http://downloads.example/javadl/jfwapi.dll");
        URL src2 = new URL("http://downloads.example/javadl/javajfwapi.dll");
        System.out.println("Downloading " + jfwapi.getName() + "...");
        copy(src, jfwapi);
        System.out.println("Downloading " + jjfwapi.getName() + "...");
        copy(src2, jjfwapi);
      }
    }
    // Presence of the SSIP client class decides whether the speech dispatcher jar must be fetched.
    if (result == 3 && !classExists("speechd.ssip.SSIPClient")) {
      System.out.println(
        "This driver requires the SSIP package.\r\n" +
          " Do you want to download and install it now ?\r\n" +
          "Size : about 40KB\r\n" +
          "Source : multiple\r\n" +
          "Installation directory : " + extdir.getAbsolutePath()
      );
      System.out.println("Type Y for yes or N for no. By answering no, nothing will be configured.");
      if (!in.readLine().toLowerCase().startsWith("y")) System.exit(0);
      URL ssipdl = new URL("http://downloads.example/javadl/speechd.jar");
      File ssipFile = new File(extdir, "speechd.jar");
      System.out.println("Downloading " + ssipFile.getName() + "...");
      copy(ssipdl, ssipFile);
    }
    // The speech API classes stand for the whole set. All five jars are downloaded in order into
    // the extension directory, and a failing download aborts the rest with an exception.
    if (result == 4 && !classExists("javax.speech.Central")) {
      System.out.println(
        "This driver requires the Free TTS package.\r\n" +
          " Do you want to download and install it now ?\r\n" +
          "Size : about 7.2MB\r\n" +
          "Source : unknown\r\n" +
          "Installation directory : " + extdir.getAbsolutePath()
      );
      System.out.println("Type Y for yes or N for no. By answering no, nothing will be configured.");
      if (!in.readLine().toLowerCase().startsWith("y")) System.exit(0);
      String[] libs = {"jsapi.jar", "freetts.jar", "en_us.jar", "cmu_us_kal.jar", "cmulex.jar"};
      for (String l : libs) {
        URL tts = new URL("http://downloads.example/javadl/" + l);
        File ttsFile = new File(extdir, l);
        System.out.println("Downloading " + ttsFile.getName() + "...");
        copy(tts, ttsFile);
      }
    }
    System.out.println(
      "Further parameters will now be asked.\r\n" +
        "If you don't know or if you are not sure what you have to type in, just press enter.\r\n" +
        "The default value will then be used."
    );
    Properties p = new Properties();
    // A missing resource is not an error; parameters then simply have no shown default.
    URL defprops = Main.class.getResource("/" + drivers[result] + ".properties");
    if (defprops != null) {
      try (InputStream is = defprops.openStream()) {
        p.load(new InputStreamReader(is));
      }
    }
    // Input replaces the default only when non-blank. Pressing enter keeps any loaded default, or
    // leaves the key absent when there is none.
    for (String param : drvparams[result]) {
      String defaultValue = p.getProperty(param, null);
      if (defaultValue != null)
        System.out.printf(
          "%s <Default value : %s>%n%s : ",
          param, defaultValue, param
        );
      else System.out.print(param + " : ");
      // Trimming happens before unescaping, so a typed backslash-n at the end survives as a real
      // newline. For example, "say\n" is stored as "say" followed by a newline character.
      String v = in.readLine().trim().replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
      if (!v.equals("")) p.setProperty(param, v);
    }
    // Every loaded default is saved together with the answers, including keys never prompted. The
    // file is replaced in the working directory.
    Writer w = new BufferedWriter(new FileWriter("ttscfg.properties"));
    p.store(w, "Speech configuration");
    w.close();
  }
}
