/*
 * STAND-IN for the Forge 1.12.2 installer, which is served only from its maker's site.
 * It shows the same kinds of windows (an OK/Cancel option dialog with "Install client" and
 * "Install server" and a target directory field, then an information or error message) and writes
 * the one file the Pixelmon installer reads: the Forge version JSON. It installs nothing else.
 */
package net.minecraftforge.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class SimpleInstaller {

    private static final String VERSION_ID = "1.12.2-forge-14.23.5.2860";

    /**
     * Arguments are ignored in this stub, whereas the Forge installer reads command-line options,
     * such as a server-install flag, before it falls back to showing its window.
     */
    public static void main(String[] args) throws IOException {
        JRadioButton client = new JRadioButton("Install client", true);
        JRadioButton server = new JRadioButton("Install server");
        ButtonGroup group = new ButtonGroup();
        group.add(client);
        group.add(server);
        JTextField target = new JTextField(new File(System.getProperty("user.home"), ".minecraft").getPath(), 30);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(client);
        panel.add(server);
        panel.add(target);

        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = pane.createDialog(null, "Forge installer");
        dialog.setVisible(true);
        dialog.dispose();
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) || !client.isSelected()) {
            return;
        }

        File targetDir = new File(target.getText());
        if (!targetDir.isDirectory()) {
            JOptionPane.showMessageDialog(null, "There is no minecraft installation at: " + targetDir,
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        File versionDir = new File(targetDir, "versions/" + VERSION_ID);
        versionDir.mkdirs();
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(new File(versionDir, VERSION_ID + ".json")), StandardCharsets.UTF_8)) {
            out.write("{\n"
                    + "  \"id\": \"" + VERSION_ID + "\",\n"
                    + "  \"inheritsFrom\": \"1.12.2\",\n"
                    + "  \"mainClass\": \"net.minecraft.launchwrapper.Launch\",\n"
                    + "  \"minecraftArguments\": \"--username ${auth_player_name} --version ${version_name}"
                    + " --gameDir ${game_directory} --assetsDir ${assets_root} --assetIndex ${assets_index_name}"
                    + " --uuid ${auth_uuid} --accessToken ${auth_access_token} --userType ${user_type}"
                    + " --tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker --versionType Forge\"\n"
                    + "}\n");
        }
        JOptionPane.showMessageDialog(null, "Successfully installed client profile " + VERSION_ID,
                "Complete", JOptionPane.INFORMATION_MESSAGE);
    }
}
