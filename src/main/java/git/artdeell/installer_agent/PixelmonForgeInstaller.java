/*
 * Downloads the Forge installer jar to a temporary file, loads it through its own class loader and
 * runs its SimpleInstaller entry point with this program's arguments, while a small Swing window
 * shows progress. The main method starts a background thread for the download and install so the
 * Swing event thread stays free. That thread reports progress through updateStatus and updateStep,
 * which post label and bar changes with invokeLater. The static UI fields are filled only when
 * createProgressUI runs on the event thread, so every updater checks them for null first. An Agent
 * is added as a window-event listener before the installer starts.
 */
package git.artdeell.installer_agent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Standalone Forge installer for Pixelmon
 * - Downloads Forge from hardcoded URL (maven)
 * - Runs the Forge installer with the Agent registered as an AWTEventListener
 */
public class PixelmonForgeInstaller {

    // Hardcoded Forge URL; the system property pixelmc.forge.url overrides it
    private static final String FORGE_INSTALLER_URL = System.getProperty("pixelmc.forge.url",
            "https://maven.minecraftforge.net/net/minecraftforge/forge/1.12.2-14.23.5.2860/forge-1.12.2-14.23.5.2860-installer.jar");

    /**
     * These are created on the event thread and read only inside invokeLater tasks, and they stay
     * null until createProgressUI has run.
     */
    static JFrame progressFrame;
    static JLabel statusLabel;
    static JLabel stepLabel;
    static JProgressBar progressBar;

    public static void main(String[] args) {
        System.out.println("=== PixelMC Pixelmon + Forge 1.12.2 Installer ===");

        // Load Vietnamese font
        PixelmonInstaller.loadVietnameseFont();

        // Create progress UI
        SwingUtilities.invokeLater(() -> createProgressUI());

        // The download and install run here, off the event thread. Any exception, from a failed
        // download to a missing installer class, reaches the single catch below, which shows the
        // message in the window and in an error dialog.
        new Thread(() -> {
            try {
                // Step 1/3: Download Forge installer from maven
                updateStatus("Bước 1/3: Tải Forge installer...", 0, true);
                // Blocks until the whole file is written; a response other than 200 throws
                // IOException before any bytes are read.
                File tempForgeJar = downloadForgeInstaller();

                // Step 2/3: Install Forge
                updateStatus("Bước 2/3: Đang cài đặt Forge...", -1, true);
                updateStep("Đang xử lý, vui lòng chờ...");

                // Register Agent for window events, with Forge's own UI suppressed
                Agent agent = new Agent(false);
                agent.setSuppressForgeUI(true);
                // Registered before SimpleInstaller is loaded, so the listener receives window
                // events from any frames the installer opens.
                Toolkit.getDefaultToolkit().addAWTEventListener(agent, AWTEvent.WINDOW_EVENT_MASK);

                System.out.println("[Installer] Launching Forge installer (headless)...");

                // Load Forge installer JAR dynamically and call SimpleInstaller.main()
                URLClassLoader forgeClassLoader = new URLClassLoader(
                        new URL[]{tempForgeJar.toURI().toURL()},
                        PixelmonForgeInstaller.class.getClassLoader()
                );

                // The new loader asks this class's loader first, so only classes missing there are
                // taken from the downloaded jar.
                Class<?> simpleInstaller = forgeClassLoader.loadClass("net.minecraftforge.installer.SimpleInstaller");
                Method mainMethod = simpleInstaller.getMethod("main", String[].class);
                // The cast to Object passes the array as the single String[] argument instead of
                // spreading its elements as varargs.
                mainMethod.invoke(null, (Object) args);

            } catch (Exception e) {
                // What Forge's main throws arrives wrapped by invoke, and the wrapper has no message.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                // A cause without a message prints and displays as the text null.
                System.err.println("[Installer] Error: " + cause.getMessage());
                e.printStackTrace();
                updateStatus("Lỗi: " + cause.getMessage(), 0, false);
                updateStep("");

                // Show error dialog with actionable advice
                PixelmonInstaller.showErrorStatic("Không thể cài đặt.\nVui lòng kiểm tra kết nối mạng và thử lại.\n\nLỗi: " + cause.getMessage());
            }
        }, "ForgeDownloader").start();
    }

    /**
     * Streams the response into a temp file that is deleted when the JVM exits. Progress is shown
     * only when the server reports a length.
     */
    private static File downloadForgeInstaller() throws IOException {
        File tempFile = File.createTempFile("forge-installer-", ".jar");
        tempFile.deleteOnExit();

        System.out.println("[Installer] Downloading Forge installer from: " + FORGE_INSTALLER_URL);

        URL url = new URL(FORGE_INSTALLER_URL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A connection that takes longer than 30 seconds, or a read that stalls for more than 60
        // seconds, ends with an exception.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", "PixelMC-Installer/1.0");

        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP Error " + responseCode);
        }

        // This is -1 when the length is unknown, and then the bar stays indeterminate and the step
        // label keeps its last text.
        long contentLength = conn.getContentLengthLong();

        try (InputStream is = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(tempFile)) {

            // Switch to determinate mode for progress bar
            if (contentLength > 0) {
                SwingUtilities.invokeLater(() -> {
                    if (progressBar != null) {
                        progressBar.setIndeterminate(false);
                        progressBar.setMaximum(100);
                    }
                });
            }

            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalRead = 0;

            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                totalRead += bytesRead;

                if (contentLength > 0) {
                    // The multiplication is done in long before dividing, so large files do not
                    // overflow; 4,096,000 of 8,192,000 bytes gives 50. One UI task is posted per
                    // chunk of up to 8 KB.
                    final int percent = (int)((totalRead * 100) / contentLength);
                    SwingUtilities.invokeLater(() -> {
                        if (progressBar != null) progressBar.setValue(percent);
                        if (stepLabel != null) {
                            stepLabel.setText(String.format("Đang tải... %d%%", percent));
                        }
                    });
                }
            }
        } finally {
            conn.disconnect();
        }

        // Converts bytes to megabytes; 8,388,608 bytes prints as 8.0 MB.
        System.out.println("[Installer] Forge installer downloaded: " + String.format("%.1f MB", tempFile.length() / (1024.0 * 1024.0)));
        return tempFile;
    }

    /**
     * Must run on the event thread. Because main queues it before starting the worker, every
     * update the worker queues later runs after the fields are set.
     */
    private static void createProgressUI() {
        progressFrame = new JFrame("PixelMC Pixelmon Installer");

        statusLabel = new JLabel("Đang khởi động...", SwingConstants.CENTER);
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD, 16f));

        stepLabel = new JLabel(" ", SwingConstants.CENTER);
        stepLabel.setFont(stepLabel.getFont().deriveFont(Font.PLAIN, 13f));
        stepLabel.setForeground(new Color(100, 100, 100));

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(340, 22));

        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        stepLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        textPanel.add(statusLabel);
        textPanel.add(Box.createVerticalStrut(6));
        textPanel.add(stepLabel);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        panel.add(textPanel, BorderLayout.CENTER);
        panel.add(progressBar, BorderLayout.SOUTH);

        progressFrame.setContentPane(panel);
        // The close button is ignored, so the window stays open until disposeProgressUI is called.
        progressFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        progressFrame.setSize(420, 160);
        progressFrame.setLocationRelativeTo(null);
        progressFrame.setResizable(false);
        progressFrame.setVisible(true);
    }

    /**
     * A negative percent, such as the -1 used during install, switches the bar to an animated
     * indeterminate mode. Any other value sets a determinate bar with maximum 100.
     */
    static void updateStatus(String status, int percent, boolean running) {
        SwingUtilities.invokeLater(() -> {
            if (statusLabel != null) {
                statusLabel.setText(status);
            }
            if (progressBar != null) {
                if (percent < 0) {
                    // Indeterminate mode (animating)
                    progressBar.setIndeterminate(true);
                } else {
                    progressBar.setIndeterminate(false);
                    progressBar.setMaximum(100);
                    progressBar.setValue(percent);
                }
            }
        });
    }

    static void updateStep(String step) {
        SwingUtilities.invokeLater(() -> {
            if (stepLabel != null) {
                stepLabel.setText(step);
            }
        });
    }

    /**
     * Clearing the field makes any later call do nothing.
     */
    static void disposeProgressUI() {
        SwingUtilities.invokeLater(() -> {
            if (progressFrame != null) {
                progressFrame.dispose();
                progressFrame = null;
            }
        });
    }
}
