/*
 * Calls PixelmonInstaller.extractAndInstall directly on a prepared home: a .minecraft folder with
 * a minimal Forge version JSON, plus the modpack files served by FileHost. Each test installs once
 * or twice, sometimes after changing one served file, and then reads back the instance folder, the
 * patched JSON, options.txt and servers.dat. suppressDialogs is set to true, as the Agent sets it
 * when Forge's UI is suppressed. servers.dat is decoded by a small reader that handles only the
 * NBT tag types that file uses.
 */
package git.artdeell.installer_agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The modpack install, PixelmonInstaller.extractAndInstall, as the Agent runs it after Forge. */
class PixelmonInstallerTest {

    @TempDir
    File home;
    File dotMinecraft;
    File versionJson;
    File instance;

    @BeforeEach
    void setUp() throws IOException {
        FileHost.serveModpack();
        PixelmonInstaller.suppressDialogs = true;
        dotMinecraft = new File(home, ".minecraft");
        versionJson = new File(dotMinecraft, "versions/1.12.2-forge-14.23.5.2860/1.12.2-forge-14.23.5.2860.json");
        versionJson.getParentFile().mkdirs();
        // Only one argument is given so that the patched line can be compared whole: the install
        // must append " --server game.example" inside the quoted value.
        write(versionJson, "{\"minecraftArguments\": \"--username ${auth_player_name}\"}\n");
        // The instance sits in home/instances, beside .minecraft rather than inside it.
        instance = new File(home, "instances/PixelMC_Pixelmon");
    }

    @Test
    void installsModpackIntoInstance() throws IOException {
        install();

        // The zip entry PixelMC_Pixelmon/mods/pixelmon.jar lands in the instance, so the
        // PixelMC_Pixelmon prefix names the instance folder under instances.
        assertEquals("mod", read(new File(instance, "mods/pixelmon.jar")));
        assertArrayEquals(FileHost.files.get("/PixelMC.zip"),
                Files.readAllBytes(new File(instance, "resourcepacks/PixelMC.zip").toPath()));
        // The modpack zip also holds config/pixelmon.cfg with "modpack config"; the config zip's
        // "server config" winning shows that zip is unpacked into config afterwards.
        assertEquals("server config", read(new File(instance, "config/pixelmon.cfg")));
        // The served options.txt has resourcePacks:[], and the install puts the resource pack into
        // that empty list.
        assertEquals("lang:vi_vn\nresourcePacks:[\"PixelMC.zip\"]\n", read(new File(instance, "options.txt")));
        // ConfigVersion 7 from launcher_config.json is written as the bare text "7".
        assertEquals("7", read(new File(instance, ".config_version.txt")));
        assertTrue(read(new File(instance, "mojo_instance.json")).contains("\"controlLayout\": \"nut_pixelmon_ver2.json\""));
        assertEquals("{\"minecraftArguments\": \"--username ${auth_player_name} --server game.example\"}\n", read(versionJson));

        // HashMap.equals compares entries only, so this matches the map readNbt builds;
        // acceptTextures must come back as a byte tag, not an int.
        Map<String, Object> server = new HashMap<>();
        server.put("ip", "game.example");
        server.put("name", "§b§lPixelMC");
        server.put("acceptTextures", (byte) 1);
        assertEquals(Collections.singletonMap("servers", Collections.singletonList(server)),
                readNbt(new File(instance, "servers.dat")));

        assertTrue(new File(home, "controlmap/nut_pixelmon_ver1.json").isFile());
        assertTrue(new File(home, "controlmap/nut_pixelmon_ver2.json").isFile());
    }

    @Test
    void secondRunReplacesInstanceAndPatchesOnce() throws IOException {
        install();
        // A file added between the runs shows whether the second run replaces the instance folder
        // or merges into it.
        write(new File(instance, "mods/old-mod.jar"), "old");
        install();

        assertFalse(new File(instance, "mods/old-mod.jar").exists());
        // The text is the same as after one run, so the server argument is not appended twice.
        assertEquals("{\"minecraftArguments\": \"--username ${auth_player_name} --server game.example\"}\n", read(versionJson));
        // Likewise, the pack is not added to resourcePacks a second time.
        assertEquals("lang:vi_vn\nresourcePacks:[\"PixelMC.zip\"]\n", read(new File(instance, "options.txt")));
    }

    @Test
    void missingGameDirectoryMakesNothing() {
        // The parent folders are missing, so afterwards the home must still hold only the
        // .minecraft made in setUp, with no instances or controlmap folder.
        PixelmonInstaller.extractAndInstall(new File(home, "missing/.minecraft").getPath());

        assertArrayEquals(new String[]{".minecraft"}, home.list());
    }

    @Test
    void failedModpackDownloadKeepsOldInstance() throws IOException {
        install();
        write(new File(instance, "mods/old-mod.jar"), "old");
        // The modpack download now answers 404.
        FileHost.files.remove("/pixelmon.zip");
        install();

        assertEquals("old", read(new File(instance, "mods/old-mod.jar")));
        // Only the old instance is under instances, so the failed run leaves no other folder
        // beside it.
        assertArrayEquals(new String[]{"PixelMC_Pixelmon"}, instance.getParentFile().list());
    }

    @Test
    void configVersionThatIsNoNumberIsNotWritten() {
        // ConfigVersion is given as the string "7" rather than a number: the instance is still
        // made, but the version file is not.
        FileHost.files.put("/launcher_config.json", "{\"ConfigVersion\": \"7\"}".getBytes(StandardCharsets.UTF_8));
        install();

        assertTrue(instance.isDirectory());
        assertFalse(new File(instance, ".config_version.txt").exists());
    }

    @Test
    void resourcePackIsAddedToOptions() throws IOException {
        // An options.txt without a resourcePacks line gets one appended after its other lines.
        FileHost.files.put("/forge_2860.zip", FileHost.zip("options.txt", "lang:vi_vn\n"));
        install();
        assertEquals("lang:vi_vn\nresourcePacks:[\"PixelMC.zip\"]\n", read(new File(instance, "options.txt")));

        // An existing list keeps its entries and the pack goes after them, so ["vanilla"] becomes
        // ["vanilla","PixelMC.zip"].
        FileHost.files.put("/forge_2860.zip", FileHost.zip("options.txt", "resourcePacks:[\"vanilla\"]\n"));
        install();
        assertEquals("resourcePacks:[\"vanilla\",\"PixelMC.zip\"]\n", read(new File(instance, "options.txt")));
    }

    @Test
    void zipEntryLeavingTargetIsSkipped() {
        // Entries are unpacked relative to home/instances, as the first entry shows, so
        // "../escaped.txt" would land at home/escaped.txt if it were not skipped.
        FileHost.files.put("/pixelmon.zip", FileHost.zip("PixelMC_Pixelmon/mods/pixelmon.jar", "mod",
                "../escaped.txt", "outside"));
        install();

        assertFalse(new File(home, "escaped.txt").exists());
        // Skipping the bad entry does not stop the rest of the zip from being installed.
        assertTrue(new File(instance, "mods/pixelmon.jar").isFile());
    }

    private void install() {
        PixelmonInstaller.extractAndInstall(dotMinecraft.getPath());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the file as one unnamed root compound and fails if any byte is left after it. */
    private static Object readNbt(File file) throws IOException {
        // The file is read raw, not through GZIP, so servers.dat must be written uncompressed:
        // first tag type 10 (compound), then the root name through readUTF, which must be empty.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            assertEquals(10, in.readByte());
            assertEquals("", in.readUTF());
            Object root = readPayload(in, 10);
            // read() returns -1 only at the end of the file, so any trailing byte fails the test.
            assertEquals(-1, in.read(), "bytes after the root compound");
            return root;
        }
    }

    /** The payload of one tag of the types servers.dat uses: byte, string, list and compound. */
    private static Object readPayload(DataInputStream in, int type) throws IOException {
        // Tag ids follow the NBT format: 1 is byte, 8 is string (a 2-byte length plus modified
        // UTF-8, as readUTF expects), 9 is list and 10 is compound; any other id throws and fails
        // the test.
        switch (type) {
            case 1:
                return in.readByte();
            case 8:
                return in.readUTF();
            case 9: {
                // A list gives its element type once, then an int count; a count of 0 or less
                // yields an empty list.
                int elementType = in.readByte();
                List<Object> list = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) list.add(readPayload(in, elementType));
                return list;
            }
            case 10: {
                Map<String, Object> compound = new HashMap<>();
                // A compound is a run of named tags ended by tag id 0, and each tag's name is read
                // before its payload.
                for (int tag = in.readByte(); tag != 0; tag = in.readByte()) {
                    compound.put(in.readUTF(), readPayload(in, tag));
                }
                return compound;
            }
            default:
                throw new IOException("unexpected tag type " + type);
        }
    }
}
