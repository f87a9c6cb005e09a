package git.artdeell.installer_agent;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Drives the Forge installer's windows. It is registered for window events before
 * SimpleInstaller.main runs, and for each option-pane dialog that opens:
 * - the option dialog: selects "Install client", takes the target directory, presses OK;
 * - Forge's success message: runs the Pixelmon modpack install on its own thread;
 * - Forge's error message: reports the failure the way a failed download is reported.
 * All events arrive on the event thread, so the fields need no locking.
 */
public class Agent implements AWTEventListener {

    private final boolean exitOnFinish;
    private boolean suppressForgeUI = false;
    /** Set once the option dialog was answered. Message dialogs before that are not Forge's result. */
    private String targetDirectory = null;
    /** After Forge's result, every later window (the program's own dialogs) is left alone. */
    private boolean finished = false;

    /**
     * @param exitOnFinish whether the JVM is ended with System.exit(0) once the modpack install returns
     */
    public Agent(boolean exitOnFinish) {
        this.exitOnFinish = exitOnFinish;
    }

    /**
     * While true, Forge's message dialogs are closed as soon as they open, and the modpack install
     * reports in the progress window instead of its own dialogs.
     */
    public void setSuppressForgeUI(boolean suppressForgeUI) {
        this.suppressForgeUI = suppressForgeUI;
    }

    @Override
    public void eventDispatched(AWTEvent event) {
        if (finished || event.getID() != WindowEvent.WINDOW_OPENED) return;
        Window window = ((WindowEvent) event).getWindow();
        // The program's own error dialog, shown when Forge's main throws, is not Forge's result.
        if (window instanceof Dialog && "Lỗi cài đặt Pixelmon".equals(((Dialog) window).getTitle())) return;
        List<JOptionPane> panes = find(window, JOptionPane.class);
        if (panes.isEmpty()) return;
        JOptionPane pane = panes.get(0);

        if (targetDirectory == null) {
            for (JRadioButton radio : find(pane, JRadioButton.class)) {
                if ("Install client".equals(radio.getText())) {
                    radio.setSelected(true);
                    targetDirectory = find(pane, JTextField.class).get(0).getText();
                    System.out.println("[Installer] Forge target directory: " + targetDirectory);
                    pressOk(pane);
                    return;
                }
            }
            return;
        }

        if (pane.getMessageType() == JOptionPane.INFORMATION_MESSAGE) {
            finished = true;
            System.out.println("[Installer] Forge installed, starting modpack install...");
            if (suppressForgeUI) {
                pressOk(pane);
                PixelmonInstaller.suppressDialogs = true;
            }
            final String installDir = targetDirectory;
            new Thread(() -> {
                PixelmonInstaller.extractAndInstall(installDir);
                PixelmonForgeInstaller.disposeProgressUI();
                if (exitOnFinish) System.exit(0);
            }, "PixelmonModpack").start();
        } else if (pane.getMessageType() == JOptionPane.ERROR_MESSAGE) {
            finished = true;
            final String message = String.valueOf(pane.getMessage());
            System.err.println("[Installer] Forge error: " + message);
            if (suppressForgeUI) pressOk(pane);
            PixelmonForgeInstaller.updateStatus("Lỗi: " + message, 0, false);
            PixelmonForgeInstaller.updateStep("");
            new Thread(() -> PixelmonInstaller.showErrorStatic(
                    "Không thể cài đặt Forge.\n\nLỗi: " + message), "ForgeError").start();
        }
    }

    private static void pressOk(JOptionPane pane) {
        String okText = UIManager.getString("OptionPane.okButtonText", pane.getLocale());
        for (JButton button : find(pane, JButton.class)) {
            if (button.getText().equals(okText)) {
                button.doClick();
                return;
            }
        }
    }

    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }
}
