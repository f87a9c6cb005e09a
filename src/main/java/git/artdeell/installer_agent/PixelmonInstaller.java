package git.artdeell.installer_agent;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Standalone Pixelmon Forge modpack installer.
 * <p>
 * Process:
 * 1. Download pixelmon.zip modpack
 * 2. Extract to instances/PixelMC_Pixelmon/ folder
 * 3. Download PixelMC.zip resource pack → resourcepacks/PixelMC.zip
 * 4. Download forge_2860.config.zip → config/
 * 5. Download forge_2860.zip → base game (options.txt etc.) into instance dir
 * 6. Write config version to .config_version.txt
 * 7. Enable resource pack in options.txt
 * 8. Create mojo_instance.json + icon.webp so MojoLauncher auto-detects the instance
 * 9. Patch version JSON to auto-connect to the game server
 * 10. Write servers.dat with the server entry
 * 11. Extract custom control layouts to controlmap/ next to .minecraft
 * <p>
 * The instance dir is derived from the game dir (.minecraft):
 * instances/PixelMC_Pixelmon/ inside the parent of .minecraft
 */
public class PixelmonInstaller {

    /** Base of the file-host URLs below; the system property pixelmc.files.url overrides it. */
    private static final String FILES_URL             = System.getProperty("pixelmc.files.url", "https://files.example/uploads/new_launcher");
    private static final String MODPACK_ZIP_URL       = FILES_URL + "/pixelmon.zip";
    private static final String RESOURCEPACK_URL      = FILES_URL + "/PixelMC.zip";
    private static final String CONFIG_ZIP_URL        = FILES_URL + "/forge_2860.config.zip";
    private static final String BASEGAME_ZIP_URL      = FILES_URL + "/forge_2860.zip";
    private static final String LAUNCHER_CONFIG_URL   = FILES_URL + "/launcher_config.json";
    private static final String MODPACK_FOLDER_NAME   = "PixelMC_Pixelmon";
    private static final String FONT_RESOURCE          = "/fonts/vietnamese.ttf";

    // Forge version that matches this modpack
    private static final String FORGE_VERSION_ID  = "1.12.2-forge-14.23.5.2860";
    /**
     * This name is inserted into JSON unescaped by createInstanceMetadata. It must not contain a
     * double quote or backslash.
     */
    private static final String INSTANCE_NAME     = "PixelMC Pixelmon 1.12.2";
    private static final String ICON_RESOURCE     = "/icons/PixelMC.png";
    /**
     * This name goes into the instance metadata. It should be one of CONTROL_LAYOUTS, the only
     * layout files this installer writes.
     */
    private static final String DEFAULT_CONTROL_LAYOUT = "nut_pixelmon_ver2.json";

    /** List of all custom control layout files bundled in resources/controlmap/ */
    private static final String[] CONTROL_LAYOUTS = {
        "nut_pixelmon_ver1.json",
        "nut_pixelmon_ver2.json"
    };

    private static Font vietnameseFont = null;

    /**
     * If true, don't show JOptionPane dialogs during install.
     * Progress and errors are sent to PixelmonForgeInstaller's status instead.
     */
    static boolean suppressDialogs = false;

    /**
     * The font is registered and the UIManager defaults are set before any dialog is built.
     * Dialogs created earlier keep the default font. If the resource is missing or cannot be
     * parsed, default fonts are kept.
     */
    public static void loadVietnameseFont() {
        try {
            InputStream fontStream = PixelmonInstaller.class.getResourceAsStream(FONT_RESOURCE);
            if (fontStream != null) {
                vietnameseFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                ge.registerFont(vietnameseFont);
                // deriveFont returns a new Font. The registered font stays at its default size,
                // and only the UI defaults get 14 pt plain.
                vietnameseFont = vietnameseFont.deriveFont(Font.PLAIN, 14f);
                UIManager.put("OptionPane.messageFont", vietnameseFont);
                UIManager.put("OptionPane.buttonFont", vietnameseFont);
                UIManager.put("Label.font", vietnameseFont);
                UIManager.put("Button.font", vietnameseFont);
                System.out.println("[PixelmonInstaller] Font tiếng Việt đã tải thành công.");
                fontStream.close();
            } else {
                System.out.println("[PixelmonInstaller] Không tìm thấy font, dùng font mặc định.");
            }
        } catch (FontFormatException | IOException e) {
            System.err.println("[PixelmonInstaller] Lỗi khi tải font: " + e.getMessage());
        }
    }

    /**
     * Public static entry point for cross-module calls.
     */
    public static void showErrorStatic(String message) {
        showError(message);
    }

    static void showError(String message) {
        System.err.println("[PixelmonInstaller] " + message);
        // Khi suppressDialogs, chỉ update status
        if (suppressDialogs) {
            PixelmonForgeInstaller.updateStep(message);
        } else {
            // showMessageDialog throws in a headless environment. The failure is ignored, so
            // stderr is the only output left.
            try {
                JOptionPane.showMessageDialog(null,
                    message, "Lỗi cài đặt Pixelmon",
                    JOptionPane.ERROR_MESSAGE);
            } catch (Exception e) {
                // Không có GUI
            }
        }
    }

    /**
     * Main install entry point: downloads and installs the Pixelmon modpack.
     *
     * @param installDir the game directory (.minecraft) where Forge was installed
     */
    public static void extractAndInstall(String installDir) {
        // Load font trước khi bắt đầu
        loadVietnameseFont();

        try {
            System.out.println("[PixelmonInstaller] Bắt đầu cài đặt modpack Pixelmon...");
            System.out.println("[PixelmonInstaller] Thư mục game (Forge install): " + installDir);

            File gameDir = new File(installDir);
            // A missing or non-directory game path stops the install before anything is deleted.
            if (!gameDir.exists() || !gameDir.isDirectory()) {
                showError("Không tìm thấy thư mục game: " + installDir + "\nVui lòng kiểm tra lại đường dẫn cài đặt.");
                return;
            }

            // Instance directory = <gameHome>/instances/PixelMC_Pixelmon
            File gameHome = gameDir.getParentFile();
            // If installDir has no parent component, gameHome is null. java.io.File then resolves
            // "instances" against the working directory.
            File instancesDir = new File(gameHome, "instances");
            if (!instancesDir.exists()) {
                instancesDir.mkdirs();
            }
            System.out.println("[PixelmonInstaller] Thư mục instances: " + instancesDir.getAbsolutePath());

            File modpackDir = new File(instancesDir, MODPACK_FOLDER_NAME);

            // Xóa instance cũ nếu có
            // The old instance is moved aside first and deleted only once the new modpack is in
            // place. If the modpack download fails, it is moved back and the later steps run on it.
            File oldModpackDir = new File(instancesDir, MODPACK_FOLDER_NAME + ".old");
            if (modpackDir.exists()) {
                deleteRecursive(oldModpackDir);
                modpackDir.renameTo(oldModpackDir);
            }

            // The zip is expected to contain a top-level folder named MODPACK_FOLDER_NAME. Only
            // that folder makes modpackDir exist, so the following steps depend on the archive
            // layout and not on the boolean returned here.
            boolean modpackOk = downloadAndExtractModpack(instancesDir);
            if (oldModpackDir.exists()) {
                if (modpackOk) {
                    deleteRecursive(oldModpackDir);
                    System.out.println("[PixelmonInstaller] Đã xóa instance cũ.");
                } else {
                    deleteRecursive(modpackDir);
                    oldModpackDir.renameTo(modpackDir);
                }
            }

            boolean resourcePackOk = false;
            if (modpackDir.exists()) {
                resourcePackOk = downloadResourcePack(modpackDir);
            }

            boolean configOk = false;
            if (modpackDir.exists()) {
                // Config files go under config/ and replace any same-named files that came with
                // the modpack.
                configOk = downloadAndExtractZip(CONFIG_ZIP_URL, new File(modpackDir, "config"), "mod configs");
            }

            boolean baseGameOk = false;
            if (modpackDir.exists()) {
                // This extracts into the instance root, so its files, options.txt among them,
                // overwrite the modpack's.
                baseGameOk = downloadAndExtractZip(BASEGAME_ZIP_URL, modpackDir, "base game options");
            }

            if (modpackDir.exists()) {
                writeConfigVersion(modpackDir);
            }

            // This must run after the base game zip above is extracted. That zip places
            // options.txt in the instance root, and extracting it later would overwrite the
            // resourcePacks entry added here.
            if (modpackDir.exists()) {
                enableResourcePack(modpackDir, "PixelMC.zip");
            }

            // Create mojo_instance.json + icon so MojoLauncher auto-detects the instance
            boolean instanceCreated = false;
            if (modpackDir.exists()) {
                instanceCreated = createInstanceMetadata(modpackDir);
            }

            // Patch version JSON to auto-connect to server
            boolean autoConnect = patchVersionJsonForServer(gameDir);
            
            // Generate servers.dat so the multiplayer list has the server
            boolean serverWritten = false;
            if (modpackDir.exists()) {
                serverWritten = writeServersDat(modpackDir);
            }

            // Extract custom control layouts to controlmap/ next to .minecraft
            boolean layoutsInstalled = extractControlLayouts(gameDir);

            // The summary goes to stdout only. A failed optional step shows up as a missing line,
            // not as an error.
            StringBuilder msg = new StringBuilder();
            if (modpackOk) {
                msg.append("[OK] Đã tải và giải nén modpack thành công\n");
            } else {
                msg.append("[!] Lỗi khi tải modpack\n");
            }
            if (resourcePackOk) msg.append("- Đã tải resource pack PixelMC.zip\n");
            if (configOk)       msg.append("- Đã tải và cài config mods\n");
            if (baseGameOk)     msg.append("- Đã tải Minecraft options\n");
            if (instanceCreated) msg.append("- Đã tạo profile trong MojoLauncher\n");
            if (autoConnect)    msg.append("- Auto-connect: game.example\n");
            if (layoutsInstalled) msg.append("- Đã cài bộ cục nút bấm\n");

            System.out.println("[PixelmonInstaller] " + msg.toString());

            // The completion dialog depends only on the modpack step. The other steps' results
            // appear only in the log built above.
            if (modpackOk && !suppressDialogs) {
                try {
                    JOptionPane.showMessageDialog(null,
                        "Cài đặt hoàn tất! Vui lòng tắt MojoLauncher rồi mở lại.",
                        "Cài đặt Pixelmon", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // No GUI available
                }
            }

        } catch (Exception e) {
            System.err.println("[PixelmonInstaller] Lỗi nghiêm trọng: " + e.getMessage());
            e.printStackTrace();
            showError("Đã xảy ra lỗi khi cài đặt Pixelmon: " + e.getMessage() + "\nVui lòng thử lại hoặc liên hệ hỗ trợ.");
        }
    }

    /**
     * Download modpack zip from the server and extract to instances directory.
     * The zip contains the instance folder named "PixelMC_Pixelmon".
     *
     * @param instancesDir MojoLauncher's instances directory
     * @return true if download and extraction succeeded
     */
    private static boolean downloadAndExtractModpack(File instancesDir) {
        System.out.println("[PixelmonInstaller] Đang tải modpack từ server...");
        System.out.println("[PixelmonInstaller] URL: " + MODPACK_ZIP_URL);

        // A random name keeps the temp zip from colliding with the instance folder that is
        // extracted next to it. The finally block removes it after extraction or failure.
        File tempZip = new File(instancesDir, UUID.randomUUID().toString() + ".zip");
        HttpURLConnection connection = null;

        try {
            URL url = new URL(MODPACK_ZIP_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect waits up to 30 s. The read timeout applies to each blocking read, not the
            // whole transfer, so a slow but steady download is never cut off.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000); // 2 phút
            connection.setRequestProperty("User-Agent", "PixelMC-Installer/1.0");

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success. HttpURLConnection follows same-protocol redirects
            // itself, so a redirect that is not followed ends here.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.err.println("[PixelmonInstaller] HTTP Error: " + responseCode);
                showError("Không thể tải modpack.\nHTTP Error: " + responseCode + "\n\nVui lòng kiểm tra kết nối mạng và thử lại.");
                return false;
            }

            long contentLength = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the server sends no length. Percentage output
            // is then skipped, and only the byte count is reported.
            String sizeStr     = contentLength > 0 ? formatFileSize(contentLength) : "unknown";
            System.out.println("[PixelmonInstaller] Kích thước file: " + sizeStr);

            try (InputStream is = connection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(tempZip)) {

                byte[] buffer       = new byte[8192];
                long totalRead      = 0;
                int bytesRead;
                long lastLogTime    = System.currentTimeMillis();

                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    long now = System.currentTimeMillis();
                    // Progress is reported at most once every 2000 ms, not once per 8 KB buffer.
                    if (now - lastLogTime >= 2000) {
                        if (contentLength > 0) {
                            // The product is computed in long, so large files do not overflow int.
                            // For example, 50 MB read of 200 MB gives 5,242,880,000 / 209,715,200
                            // = 25.
                            int percent = (int) (totalRead * 100 / contentLength);
                            System.out.println("[PixelmonInstaller] Đang tải: " + formatFileSize(totalRead) + " / " + sizeStr + " (" + percent + "%)");
                            if (suppressDialogs) {
                                PixelmonForgeInstaller.updateStep(String.format(
                                    "Đang tải modpack... %d%% (%s / %s)",
                                    percent, formatFileSize(totalRead), sizeStr));
                                PixelmonForgeInstaller.updateStatus(
                                    "Bước 3/3: Đang tải modpack Pixelmon...", percent, true);
                            }
                        } else {
                            System.out.println("[PixelmonInstaller] Đang tải: " + formatFileSize(totalRead));
                            if (suppressDialogs) {
                                PixelmonForgeInstaller.updateStep("Đang tải modpack... " + formatFileSize(totalRead));
                            }
                        }
                        lastLogTime = now;
                    }
                }

                System.out.println("[PixelmonInstaller] Tải xong: " + formatFileSize(totalRead));
            }

            // Extract to instances directory → creates PixelMC_Pixelmon/ subfolder
            System.out.println("[PixelmonInstaller] Đang giải nén modpack...");
            if (suppressDialogs) {
                PixelmonForgeInstaller.updateStep("Đang giải nén modpack...");
                PixelmonForgeInstaller.updateStatus(
                    "Bước 3/3: Đang giải nén modpack...", -1, true);
            }
            int fileCount = extractZipToDir(tempZip, instancesDir);
            System.out.println("[PixelmonInstaller] Đã giải nén " + fileCount + " file.");

            return true;

        } catch (IOException e) {
            System.err.println("[PixelmonInstaller] Lỗi tải modpack: " + e.getMessage());
            e.printStackTrace();
            showError("Không thể tải modpack.\nLỗi: " + e.getMessage() + "\n\nVui lòng kiểm tra kết nối mạng và thử lại.");
            return false;
        } finally {
            if (connection != null) connection.disconnect();
            // The temp zip is removed on every path, including after a successful extraction.
            if (tempZip.exists()) {
                tempZip.delete();
                System.out.println("[PixelmonInstaller] Đã dọn file tạm.");
            }
        }
    }



    /**
     * Download PixelMC.zip resource pack directly to resourcepacks/ folder.
     *
     * @param modpackDir Instance directory
     * @return true if downloaded successfully
     */
    private static boolean downloadResourcePack(File modpackDir) {
        System.out.println("[PixelmonInstaller] Downloading resource pack PixelMC.zip...");
        File resourcePacksDir = new File(modpackDir, "resourcepacks");
        if (!resourcePacksDir.exists()) resourcePacksDir.mkdirs();

        File destFile = new File(resourcePacksDir, "PixelMC.zip");
        HttpURLConnection connection = null;

        try {
            URL url = new URL(RESOURCEPACK_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000);
            connection.setRequestProperty("User-Agent", "PixelMC-Installer/1.0");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.err.println("[PixelmonInstaller] HTTP Error downloading resource pack: " + responseCode);
                return false;
            }

            long contentLength = connection.getContentLengthLong();
            String sizeStr = contentLength > 0 ? formatFileSize(contentLength) : "unknown";

            try (InputStream is = connection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(destFile)) {

                byte[] buffer = new byte[8192];
                long totalRead = 0;
                int bytesRead;
                long lastLogTime = System.currentTimeMillis();

                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    long now = System.currentTimeMillis();
                    if (now - lastLogTime >= 2000 && contentLength > 0) {
                        int percent = (int) (totalRead * 100 / contentLength);
                        if (suppressDialogs) {
                            PixelmonForgeInstaller.updateStep(String.format(
                                "Resource pack... %d%% (%s / %s)", percent,
                                formatFileSize(totalRead), sizeStr));
                        }
                        lastLogTime = now;
                    }
                }
            }

            System.out.println("[PixelmonInstaller] Resource pack saved: " + destFile.getAbsolutePath());
            return true;

        } catch (IOException e) {
            System.err.println("[PixelmonInstaller] Error downloading resource pack: " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Downloads a zip from a URL and extracts it into the specified directory.
     * Used for config.zip and base game zip downloads.
     *
     * @param zipUrl    The URL of the zip file to download
     * @param targetDir The directory to extract into
     * @param label     Human-readable label for logging
     * @return true if download and extraction succeeded
     */
    private static boolean downloadAndExtractZip(String zipUrl, File targetDir, String label) {
        System.out.println("[PixelmonInstaller] Downloading " + label + " from: " + zipUrl);
        if (!targetDir.exists()) targetDir.mkdirs();

        // The temp file sits inside the extraction target and is named by the current time. It is
        // deleted in the finally block whether extraction succeeded or not.
        File tempZip = new File(targetDir, ".download_temp_" + System.currentTimeMillis() + ".zip");
        HttpURLConnection connection = null;

        try {
            URL url = new URL(zipUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000);
            connection.setRequestProperty("User-Agent", "PixelMC-Installer/1.0");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.err.println("[PixelmonInstaller] HTTP Error downloading " + label + ": " + responseCode);
                return false;
            }

            long contentLength = connection.getContentLengthLong();
            String sizeStr = contentLength > 0 ? formatFileSize(contentLength) : "unknown";

            try (InputStream is = connection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(tempZip)) {

                byte[] buffer = new byte[8192];
                long totalRead = 0;
                int bytesRead;
                long lastLogTime = System.currentTimeMillis();

                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    long now = System.currentTimeMillis();
                    if (now - lastLogTime >= 2000 && contentLength > 0) {
                        int percent = (int) (totalRead * 100 / contentLength);
                        if (suppressDialogs) {
                            PixelmonForgeInstaller.updateStep(String.format(
                                "%s... %d%%", label, percent));
                        }
                        lastLogTime = now;
                    }
                }
                System.out.println("[PixelmonInstaller] Downloaded " + label + ": " + formatFileSize(totalRead));
            }

            int fileCount = extractZipToDir(tempZip, targetDir);
            System.out.println("[PixelmonInstaller] Extracted " + fileCount + " files for " + label);
            return true;

        } catch (IOException e) {
            System.err.println("[PixelmonInstaller] Error with " + label + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
            if (tempZip.exists()) tempZip.delete();
        }
    }

    /**
     * Read ConfigVersion from launcher_config.json on the server and write it
     * to .config_version.txt in the instance directory.
     *
     * @param modpackDir Instance directory
     */
    private static void writeConfigVersion(File modpackDir) {
        System.out.println("[PixelmonInstaller] Writing config version...");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(LAUNCHER_CONFIG_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "PixelMC-Installer/1.0");

            // Any status other than 200 leaves .config_version.txt unwritten. No error is shown.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            // Parse ConfigVersion field from JSON (simple manual parse, no library dependency)
            StringBuilder sb = new StringBuilder();
            try (InputStream is = connection.getInputStream();
                 InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                 BufferedReader br = new BufferedReader(isr)) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }

            String json    = sb.toString();
            String key     = "\"ConfigVersion\"";
            int keyIdx     = json.indexOf(key);
            if (keyIdx == -1) return;

            // The value ends at whichever comes first after the colon, a comma or a closing brace.
            // For {"ConfigVersion": 7, "a": 1} the slice " 7" trims to 7. If the key is last, as
            // in {"ConfigVersion": 7}, the brace ends it. A quoted or missing number throws, the
            // exception is caught below, and no file is written.
            int colonIdx   = json.indexOf(":", keyIdx + key.length());
            int commaIdx   = json.indexOf(",", colonIdx);
            int braceIdx   = json.indexOf("}", colonIdx);
            // A missing delimiter is mapped to Integer.MAX_VALUE so that Math.min picks the one
            // that exists. If both are missing, substring throws and the catch below handles it.
            int endIdx     = Math.min(commaIdx >= 0 ? commaIdx : Integer.MAX_VALUE,
                                      braceIdx >= 0 ? braceIdx  : Integer.MAX_VALUE);
            String versionStr = json.substring(colonIdx + 1, endIdx).trim();
            int configVersion = Integer.parseInt(versionStr);

            File versionFile = new File(modpackDir, ".config_version.txt");
            try (FileWriter writer = new FileWriter(versionFile)) {
                writer.write(String.valueOf(configVersion));
            }
            System.out.println("[PixelmonInstaller] Config version written: " + configVersion);

        } catch (Exception e) {
            System.err.println("[PixelmonInstaller] Error writing config version: " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Add the resource pack name to the resourcePacks list in options.txt.
     *
     * @param modpackDir  Instance directory
     * @param packName    Resource pack filename (e.g. "PixelMC.zip")
     */
    private static void enableResourcePack(File modpackDir, String packName) {
        File optionsFile = new File(modpackDir, "options.txt");
        System.out.println("[PixelmonInstaller] Enabling resource pack: " + packName);

        try {
            // Read existing options.txt
            List<String> lines = new ArrayList<>();
            boolean foundResourcePacks = false;

            if (optionsFile.exists()) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(new FileInputStream(optionsFile), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Only the line that starts with "resourcePacks:" is changed. The contains
                        // check makes a rerun a no-op. ["vanilla"] becomes
                        // ["vanilla","PixelMC.zip"], and [] becomes ["PixelMC.zip"].
                        if (line.startsWith("resourcePacks:")) {
                            foundResourcePacks = true;
                            if (!line.contains(packName)) {
                                // Append pack name to the list
                                // Format: resourcePacks:["Vanilla","PixelMC.zip"]
                                if (line.contains("[]")) {
                                    line = "resourcePacks:[\"" + packName + "\"]";
                                } else {
                                    // Insert before closing bracket
                                    line = line.replace("]", ",\"" + packName + "\"]");
                                }
                            }
                        }
                        lines.add(line);
                    }
                }
            }

            // When options.txt is missing or has no resourcePacks line, the line is added at the
            // end. A missing file is created holding just this line.
            if (!foundResourcePacks) {
                lines.add("resourcePacks:[\"" + packName + "\"]");
            }

            // Write back
            try (FileWriter writer = new FileWriter(optionsFile)) {
                for (String line : lines) {
                    writer.write(line + "\n");
                }
            }

            System.out.println("[PixelmonInstaller] Resource pack enabled in options.txt");

        } catch (Exception e) {
            System.err.println("[PixelmonInstaller] Error enabling resource pack: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Extract a ZIP file to a target directory.
     * Preserves directory structure, skips path traversal attempts.
     *
     * @param zipFile   The ZIP file to extract
     * @param targetDir The directory to extract into
     * @return Number of files extracted
     * @throws IOException if extraction fails
     */
    private static int extractZipToDir(File zipFile, File targetDir) throws IOException {
        int fileCount = 0;

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];

            // Reading from zis stops at -1 at the end of the current entry, not the end of the
            // archive. That lets one buffer copy each entry in turn. Directory entries and skipped
            // entries are not counted.
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                File outFile     = new File(targetDir, entryName);

                // Guard against path traversal (zip-slip)
                String canonicalTarget = targetDir.getCanonicalPath();
                String canonicalOut    = outFile.getCanonicalPath();
                // Both checks are needed. The equality check admits an entry that resolves to the
                // target itself, such as "./". The separator suffix rejects a sibling that only
                // shares a name prefix: with target /g/instances, /g/instancesX/a.txt starts with
                // "/g/instances" but not "/g/instances/", so it is skipped.
                if (!canonicalOut.equals(canonicalTarget)
                        && !canonicalOut.startsWith(canonicalTarget + File.separator)) {
                    System.err.println("[PixelmonInstaller] Bỏ qua entry nguy hiểm: " + entryName);
                    continue;
                }

                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // Existing files are overwritten. This is how the config and base game zips
                    // replace same-named files from the modpack.
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int bytesRead;
                        while ((bytesRead = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                    fileCount++;
                }
                zis.closeEntry();
            }
        }

        return fileCount;
    }

    /**
     * Patches the version JSON to include --server argument for auto-connect.
     * Adds "--server game.example" to the minecraftArguments field.
     *
     * @param dotMinecraft .minecraft directory
     * @return true if patched successfully
     */
    private static boolean patchVersionJsonForServer(File dotMinecraft) {
        try {
            File versionDir  = new File(dotMinecraft, "versions/" + FORGE_VERSION_ID);
            File versionJson = new File(versionDir, FORGE_VERSION_ID + ".json");
            if (!versionJson.exists()) {
                System.out.println("[PixelmonInstaller] Version JSON not found: " + versionJson);
                return false;
            }

            // Read the JSON
            StringBuilder jsonContent = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(versionJson), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with "\n", so the file is written back with LF line
                    // endings and one trailing newline whatever it had before.
                    jsonContent.append(line).append("\n");
                }
            }

            String json = jsonContent.toString();

            // Check if already patched
            if (json.contains("--server game.example")) {
                System.out.println("[PixelmonInstaller] Version JSON already has --server, skipping.");
                return true;
            }

            // Find "minecraftArguments" value and append --server
            // Pattern: "minecraftArguments": "--username ${auth_player_name} ..."
            String searchKey = "\"minecraftArguments\"";
            int keyIndex = json.indexOf(searchKey);
            if (keyIndex == -1) {
                System.out.println("[PixelmonInstaller] minecraftArguments not found in version JSON");
                return false;
            }

            // Find the closing quote of the value
            int colonIndex = json.indexOf(":", keyIndex);
            int openQuote  = json.indexOf("\"", colonIndex + 1);
            int closeQuote = json.indexOf("\"", openQuote + 1);

            // Insert --server before the closing quote
            String patched = json.substring(0, closeQuote)
                           + " --server game.example"
                           + json.substring(closeQuote);

            // Write back
            try (FileWriter writer = new FileWriter(versionJson)) {
                writer.write(patched);
            }

            System.out.println("[PixelmonInstaller] ✓ Patched version JSON: auto-connect to game.example");
            return true;

        } catch (Exception e) {
            System.err.println("[PixelmonInstaller] Error patching version JSON: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Generate a servers.dat file in the instance directory so the server
     * appears in the multiplayer server list.
     *
     * NBT format specification:
     * <pre>
     * Signed Byte    = 0x01
     * Signed Short   = 0x02
     * Signed Int     = 0x03
     * Signed Long    = 0x04
     * Signed Float   = 0x05
     * Signed Double  = 0x06
     * Byte Array     = 0x07
     * String         = 0x08
     * List           = 0x09
     * Compound       = 0x0A
     * Int Array      = 0x0B
     * Long Array     = 0x0C
     * </pre>
     *
     * @param modpackDir the instance directory where servers.dat should be written
     * @return true if servers.dat was written successfully
     */
    private static boolean writeServersDat(File modpackDir) {
        try {
            File serversDat = new File(modpackDir, "servers.dat");
            
            // DataOutputStream writes big-endian, which the NBT layout uses. writeUTF writes a
            // 2-byte length and then the bytes, so "ip" becomes 00 02 69 70. That matches an NBT
            // string header.
            try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(serversDat))) {
                // TAG_Compound (root)
                dos.writeByte(10);      // type: Compound
                dos.writeUTF("");       // name: "" (root has no name)
                
                // TAG_List "servers"
                dos.writeByte(9);       // type: List
                dos.writeUTF("servers");// name: "servers"
                // A list header gives the element type once and then an int count. The compound
                // that follows has no type byte or name of its own.
                dos.writeByte(10);      // child type: Compound
                dos.writeInt(1);        // list length: 1 server
                
                // Server compound
                {
                    // TAG_String "ip"
                    dos.writeByte(8);   // type: String
                    dos.writeUTF("ip"); // name: "ip"
                    dos.writeUTF("game.example"); // value
                    
                    // TAG_String "name"
                    dos.writeByte(8);   // type: String
                    dos.writeUTF("name"); // name: "name"
                    dos.writeUTF("§b§lPixelMC"); // value
                    
                    // TAG_Byte "acceptTextures"
                    dos.writeByte(1);   // type: Byte (signed)
                    dos.writeUTF("acceptTextures"); // name
                    // Byte tag payload: 1 turns the flag on for this server entry.
                    dos.writeByte(1);   // value: 1 (accept server resource packs)
                    
                    // TAG_End (end of server compound)
                    dos.writeByte(0);
                }
                
                // The list needs no TAG_End: its length was given up front.
                // TAG_End (end of root compound)
                dos.writeByte(0);
            }
            
            System.out.println("[PixelmonInstaller] ✓ Đã ghi servers.dat: game.example");
            return true;
            
        } catch (Exception e) {
            System.err.println("[PixelmonInstaller] Error writing servers.dat: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Create mojo_instance.json in the modpack directory so MojoLauncher
     * auto-detects and registers the instance as a new profile on next startup.
     * Also copies the server icon from resources as icon.webp.
     *
     * @param modpackDir the instance directory (PixelMC_Pixelmon/)
     * @return true if instance metadata was created successfully
     */
    private static boolean createInstanceMetadata(File modpackDir) {
        try {
            // Write mojo_instance.json
            File metaFile = new File(modpackDir, "mojo_instance.json");
            // Values are placed between quotes without escaping. The constants used here contain
            // no quote or backslash.
            String instanceJson = "{\n" +
                "  \"name\": \"" + INSTANCE_NAME + "\",\n" +
                "  \"versionId\": \"" + FORGE_VERSION_ID + "\",\n" +
                "  \"controlLayout\": \"" + DEFAULT_CONTROL_LAYOUT + "\"\n" +
                "}\n";

            try (FileWriter writer = new FileWriter(metaFile)) {
                writer.write(instanceJson);
            }
            System.out.println("[PixelmonInstaller] [OK] mojo_instance.json created");

            // Copy server icon from resources to icon.webp
            try (InputStream iconStream = PixelmonInstaller.class.getResourceAsStream(ICON_RESOURCE)) {
                if (iconStream != null) {
                    File iconFile = new File(modpackDir, "icon.webp");
                    try (FileOutputStream fos = new FileOutputStream(iconFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = iconStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                    System.out.println("[PixelmonInstaller] [OK] icon.webp copied");
                }
            }

            return true;

        } catch (Exception e) {
            System.err.println("[PixelmonInstaller] Error creating instance metadata: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extracts custom control layout JSON files from resources to the
     * {@code controlmap/} folder in the parent of {@code .minecraft} so MojoLauncher can load them.
     *
     * @param dotMinecraft the {@code .minecraft} directory (parent of {@code versions/})
     * @return true if at least one layout was extracted
     */
    private static boolean extractControlLayouts(File dotMinecraft) {
        try {
            // controlmap is at gameHome (parent of .minecraft)
            File gameHome = dotMinecraft.getParentFile();
            // A directory with no parent component has nowhere to place controlmap/, so no layouts
            // are written.
            if (gameHome == null) return false;

            File controlmapDir = new File(gameHome, "controlmap");
            if (!controlmapDir.exists()) controlmapDir.mkdirs();

            int count = 0;
            for (String layoutName : CONTROL_LAYOUTS) {
                // The leading slash makes the path absolute on the classpath, not relative to this
                // class's package.
                String resourcePath = "/controlmap/" + layoutName;
                try (InputStream is = PixelmonInstaller.class.getResourceAsStream(resourcePath)) {
                    if (is == null) {
                        System.err.println("[PixelmonInstaller] Layout resource not found: " + resourcePath);
                        continue;
                    }
                    File destFile = new File(controlmapDir, layoutName);
                    try (FileOutputStream fos = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                    System.out.println("[PixelmonInstaller] [OK] Layout: " + layoutName);
                    count++;
                }
            }

            System.out.println("[PixelmonInstaller] Đã cài " + count + " bộ cục nút bấm");
            // The result is true if at least one layout was copied. A missing resource is logged
            // and skipped. Existing files with the same names are overwritten.
            return count > 0;

        } catch (Exception e) {
            System.err.println("[PixelmonInstaller] Error extracting control layouts: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each unit is 1024 times the previous one. For example, 1536 gives "1.5 KB" and 3,145,728
     * gives "3.0 MB". 1024*1024*1024 is 2^30, which still fits in int. String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Children are deleted before their directory, because File.delete fails on a non-empty
     * directory. listFiles returns null on an I/O error, and then only the final delete is
     * attempted. Failed deletes are ignored.
     */
    private static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }
}
