/*
 * Runs PixelmonForgeInstaller.main end to end against the loopback FileHost, which serves the
 * modpack files and, under /forge-installer.jar, the jar found in target. Each test resets the
 * program's static window fields, points user.home at a fresh temporary directory, starts main,
 * then polls on the event thread until the progress window's fields reach the expected state.
 * Afterwards every window is disposed so that dialogs left by one test are not counted by the
 * next.
 */
package git.artdeell.installer_agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program's main as the jar does: Forge download, the Agent driving the Forge stand-in, then the modpack. */
class PixelmonForgeInstallerTest {

    @TempDir
    File home;

    @BeforeEach
    void setUp() throws IOException {
        // FileHost is touched here first so that its static block sets the pixelmc URL properties
        // before the installer classes are used below; serveModpack also clears any file that a
        // previous test changed.
        FileHost.serveModpack();
        // The jar must already exist under target when the tests run; if it is missing,
        // readAllBytes throws and every test fails in setUp.
        FileHost.files.put("/forge-installer.jar",
                Files.readAllBytes(new File("target/pixelmon-installer-forge-stub.jar").toPath()));
        PixelmonInstaller.suppressDialogs = false;
        // Both fields are nulled because the waits check statusLabel for non-null, and a label
        // left over from an earlier test would end a wait at once.
        PixelmonForgeInstaller.progressFrame = null;
        PixelmonForgeInstaller.statusLabel = null;
        // The Forge installer's target field defaults to user.home/.minecraft, and the instances
        // and controlmap folders are checked under this same home.
        System.setProperty("user.home", home.getPath());
    }

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    @Test
    void installsForgeThenModpackAndClosesProgressWindow() throws Exception {
        // With .minecraft present the Forge installer answers with its information message, so the
        // Agent goes on to the modpack install.
        new File(home, ".minecraft").mkdir();

        PixelmonForgeInstaller.main(new String[0]);
        // A non-null statusLabel shows that the progress window was built in this run, and
        // progressFrame back at null is taken to mean that window was disposed when the modpack
        // thread ended.
        waitFor(() -> PixelmonForgeInstaller.statusLabel != null && PixelmonForgeInstaller.progressFrame == null);

        String versionJson = new String(Files.readAllBytes(new File(home,
                ".minecraft/versions/1.12.2-forge-14.23.5.2860/1.12.2-forge-14.23.5.2860.json").toPath()),
                StandardCharsets.UTF_8);
        // The Forge JSON ends its arguments with "--versionType Forge", so this checks that "
        // --server game.example" was appended before the closing quote.
        assertTrue(versionJson.contains("--versionType Forge --server game.example\""), versionJson);
        File instance = new File(home, "instances/PixelMC_Pixelmon");
        assertTrue(new File(instance, "mods/pixelmon.jar").isFile());
        assertTrue(new File(instance, "servers.dat").isFile());
        assertTrue(new File(instance, "icon.webp").isFile());
        assertTrue(new File(home, "controlmap/nut_pixelmon_ver1.json").isFile());
        assertTrue(new File(home, "controlmap/nut_pixelmon_ver2.json").isFile());
    }

    @Test
    void forgeDownloadAnswering404EndsInErrorStatus() throws Exception {
        // Without this entry FileHost answers 404 with no body, which the program reports as "Lỗi:
        // HTTP Error 404".
        FileHost.files.remove("/forge-installer.jar");

        PixelmonForgeInstaller.main(new String[0]);
        waitFor(() -> PixelmonForgeInstaller.statusLabel != null
                && PixelmonForgeInstaller.statusLabel.getText().equals("Lỗi: HTTP Error 404"));
        // This title belongs to the program's own error dialog, the one the Agent ignores.
        waitFor(PixelmonForgeInstallerTest::errorDialogShowing);
    }

    @Test
    void forgeFailureIsReportedAndNoInstanceIsMade() throws Exception {
        // No .minecraft in the game home: the Forge installer answers with an error message.
        PixelmonForgeInstaller.main(new String[0]);
        // The Agent puts "Lỗi: " in front of Forge's error text and shows it in the status label.
        waitFor(() -> PixelmonForgeInstaller.statusLabel != null
                && PixelmonForgeInstaller.statusLabel.getText().startsWith("Lỗi: There is no minecraft installation"));
        waitFor(PixelmonForgeInstallerTest::errorDialogShowing);

        // On Forge's error the Agent never starts the modpack install, so no instances folder may
        // appear.
        assertFalse(new File(home, "instances").exists());
        assertEquals(1, showingDialogs(), "Forge's error dialog is closed; only the program's own is showing");
    }

    private static boolean errorDialogShowing() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()
                    && ((JDialog) window).getTitle().equals("Lỗi cài đặt Pixelmon")) return true;
        }
        return false;
    }

    private static int showingDialogs() {
        int count = 0;
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) count++;
        }
        return count;
    }

    /** Polls the condition on the event thread, where the progress window's fields are written. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        boolean[] met = new boolean[1];
        // Checks every 100 ms for up to 30 seconds, then fails the test.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // invokeAndWait blocks until the check has run on the event thread; the one-element
            // array carries the result out of the lambda.
            SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
            if (met[0]) return;
        }
        fail("timed out");
    }
}
