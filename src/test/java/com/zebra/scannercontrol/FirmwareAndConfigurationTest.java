/*
 * Tests of firmware update, configuration loading and SMS package updates, run against a
 * StandInScanner over a Bluetooth session. setUp resets the SMS singleton, builds an SDKHandler
 * with RecordedEvents as its delegate and connects, so every test starts with a live session and
 * scanner id. run sends a file path as the single string argument of an XML command, file writes
 * inputs under the app's files directory, and attributes reads attributes 1, 2 and 140 back.
 * Outcomes are checked on the StandInScanner's record of flashed bytes and management commands, on
 * the SDK's return codes and events, and on the cache directories the SMS manager uses.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.zebra.barcode.sdk.sms.SmsPackageUpdateManager;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_FIRMWARE_UPDATE_EVENT;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInScanner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareAndConfigurationTest {

    /**
     * Format template whose %s is the model; it carries attributes 1 and 2 in the plain list and
     * 140 in the extended list, with 2 also named in the exception list, and the configuration
     * test expects 2 never to be stored.
     */
    private static final String CONFIGURATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<scannerconfig version=\"1.0\" app-version=\"1.0\"><plug-in build=\"1\">PLUGIN</plug-in><model>%s</model>"
            + "<rsm-attribute-batch-size>1</rsm-attribute-batch-size><rsm-attribute-exception-list>2</rsm-attribute-exception-list>"
            + "<attrib_list><attribute><id>1</id><datatype>F</datatype><value>1</value></attribute>"
            + "<attribute><id>2</id><datatype>F</datatype><value>1</value></attribute></attrib_list>"
            + "<extended_attrib_list><attribute><id>140</id><datatype>W</datatype><value>700</value></attribute></extended_attrib_list>"
            + "</scannerconfig>";

    /** A plugin that doesn't compress, so that half its package ends inside it. */
    private static final byte[] PLUGIN = new byte[3000];

    static {
        // A fixed seed gives the same plugin bytes on every run, so the package's layout, and
        // where its midpoint falls, never changes.
        new Random(3).nextBytes(PLUGIN);
    }

    /**
     * The model given here must equal the model written into a configuration or package rule for
     * that file to be accepted.
     */
    private final StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", false);
    private final RecordedEvents events = new RecordedEvents();
    private final TestApp app = new TestApp();
    private SDKHandler sdk;
    private int id;

    @Before
    public void setUp() throws Exception {
        // Dropping the singleton means no SMS state from an earlier test, such as a pending
        // package, carries into this one.
        ReflectionHelpers.setStaticField(SmsPackageUpdateManager.class, "instance", null);
        sdk = new SDKHandler(app);
        sdk.dcssdkSetDelegate(events);
        id = Devices.connectBluetooth(sdk, standIn);
    }

    private DCSSDK_RESULT run(DCSSDK_COMMAND_OPCODE opcode, String path) {
        // The output XML is discarded; only the result code is returned to the tests.
        return sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, "<inArgs><scannerID>" + id
                + "</scannerID><cmdArgs><arg-string>" + path + "</arg-string></cmdArgs></inArgs>", new StringBuilder(), id);
    }

    private File file(String name, byte[] content) throws IOException {
        // Files with the same name are overwritten, so tests can reuse a name such as fw.dat.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private String attributes() {
        StringBuilder outXml = new StringBuilder();
        // The result code is ignored; if the command fails, the returned string is whatever the
        // SDK left in outXml, which the assertions then see as lacking the attributes.
        sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_GET,
                "<inArgs><cmdArgs><arg-xml><attrib_list>1,2,140</attrib_list></arg-xml></cmdArgs></inArgs>", outXml, id);
        return outXml.toString();
    }

    @Test
    public void firmwareArrivesWholeAndInOrderWithItsEvents() throws Exception {
        byte[] firmware = new byte[1000];
        // A 1000-byte payload from a fixed seed, so the comparison with the flashed bytes is the
        // same on every run.
        new Random(7).nextBytes(firmware);

        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE, file("fw.dat", firmware).getPath()));
        assertArrayEquals(firmware, standIn.flashed());
        // await drops events of other kinds, so the first firmware event must be the start event.
        FirmwareUpdateEvent start = (FirmwareUpdateEvent) events.await("firmware").detail;
        assertEquals(DCSSDK_FIRMWARE_UPDATE_EVENT.FIRMWARE_UPDATE_START, start.getEventType());
        assertEquals("STANDIN-BT", start.getScannerInfo().getScannerModel());
        FirmwareUpdateEvent event;
        // Progress events are skipped in any number; the first one that isn't progress must be the
        // end event, with success and a current record equal to the maximum record count announced
        // at start.
        do {
            event = (FirmwareUpdateEvent) events.await("firmware").detail;
        } while (event.getEventType() == DCSSDK_FIRMWARE_UPDATE_EVENT.FIRMWARE_UPDATE_PROGRESS);
        assertEquals(DCSSDK_FIRMWARE_UPDATE_EVENT.FIRMWARE_UPDATE_END, event.getEventType());
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, event.getStatus());
        assertEquals(start.getMaxRecords(), event.getCurrentRecord());

        // A path that doesn't exist gives failure, not an exception.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE, "/no/such/file"));
    }

    @Test
    public void configurationIsStoredOnlyWhenValidAndForThisModel() throws Exception {
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_INVALID_CONFIG_FILE, run(DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION,
                file("bad.scncfg", "<scannerconfig><model>".getBytes(StandardCharsets.UTF_8)).getPath()));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_INCOMPATIBLE_CONFIG_FILE, run(DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION,
                file("other.scncfg", String.format(CONFIGURATION, "OTHER-MODEL").getBytes(StandardCharsets.UTF_8)).getPath()));
        // Neither rejected file, the cut-off XML nor the one for another model, may have stored
        // anything, so attribute 1 is still missing.
        assertFalse(attributes().contains("<id>1</id>"));

        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION,
                file("good.scncfg", String.format(CONFIGURATION, "STANDIN-BT").getBytes(StandardCharsets.UTF_8)).getPath()));
        String stored = attributes();
        assertTrue(stored, stored.contains("<id>1</id><datatype>F</datatype><value>1</value>"));
        assertTrue(stored, stored.contains("<id>140</id><datatype>W</datatype><value>700</value>"));
        assertFalse(stored, stored.contains("<id>2</id>"));
        // Counts every management command the StandInScanner has received since setUp, so any
        // other command with 6 at index 2 would break this count.
        assertEquals(2, standIn.managementCommands().stream().filter(command -> command[2] == 6).count());
    }

    @Test
    public void smsPackageFlashesTheModelsPluginStartsItAndConfiguresTheScanner() throws Exception {
        File smsPackage = smsPackage("STANDIN-BT");
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_SMS_PACKAGE, Uri.fromFile(smsPackage).toString()));
        // The package holds two plugins; only the one whose rule lists this model may be flashed,
        // and its bytes must arrive unchanged.
        assertArrayEquals(PLUGIN, standIn.flashed());
        // Idling the main looper for a second runs work the SDK posted with a delay, after which
        // the last management command must carry 101 at index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(101, standIn.managementCommands().get(standIn.managementCommands().size() - 1)[2]);

        // The scanner restarts with the new firmware and comes back.
        reconnect();
        // Attribute 140 comes only from the package's configuration file, so seeing it proves that
        // configuration was applied after the reconnect, and the SMS directory is removed once it
        // has been.
        assertTrue(attributes().contains("<id>140</id><datatype>W</datatype><value>700</value>"));
        File smsDirectory = new File(app.getCacheDir(), SmsPackageUpdateManager.ZEBRA_SMS_DIRECTORY);
        assertFalse(smsDirectory.exists());

        // A second package: a scanner back before its new firmware starts gets no configuration yet.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_SMS_PACKAGE, Uri.fromFile(smsPackage("STANDIN-BT")).toString()));
        reconnect();
        // The directory still exists because the configuration is kept until the new firmware
        // starts; only the idle that follows sends the 101 command.
        assertTrue(smsDirectory.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(101, standIn.managementCommands().get(standIn.managementCommands().size() - 1)[2]);
    }

    @Test
    public void failedSmsPackagesLeaveNoFilesAndStartNoFirmware() throws Exception {
        // A package cut short puts none of its files in the work folder.
        byte[] whole = Files.readAllBytes(smsPackage("STANDIN-BT").toPath());
        // Half the bytes; since the plugin doesn't compress, the cut falls inside its entry and
        // the zip can't be read whole.
        File cut = file("cut.smspkg", Arrays.copyOf(whole, whole.length / 2));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_SMS_PACKAGE, Uri.fromFile(cut).toString()));
        // list() returns null for a missing directory, so this also requires that the work
        // directory exists after the failure.
        assertEquals(0, new File(app.getCacheDir(), SmsPackageUpdateManager.WORK_DIRECTORY).list().length);

        // After a package with no plugin for this model, a plain firmware update starts nothing.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_SMS_PACKAGE, Uri.fromFile(smsPackage("OTHER-MODEL")).toString()));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE, file("fw.dat", PLUGIN).getPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The firmware is flashed but no 101 command follows, showing the failed package left
        // nothing pending.
        assertTrue(standIn.managementCommands().stream().noneMatch(command -> command[2] == 101));
    }

    /**
     * An SMS package whose .ldf gives the plugin to model, and another to a model whose name
     * starts with it.
     */
    private File smsPackage(String model) throws IOException {
        // Every call writes the same file, so each package replaces the previous one.
        File smsPackage = new File(app.getFilesDir(), "update.smspkg");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(smsPackage))) {
            // The rule paths use backslashes while the zip entries use slashes, and the test
            // expects standin.dat's bytes flashed, so the SDK has to match them across that
            // difference and must not take the -PRO rule for this model.
            entry(zip, "package.ldf", ("<ldf><rule id=\"1\"><rule model_list=\"OTHER, " + model + "\"/><pluginpath>plugins\\standin.dat</pluginpath></rule>"
                    + "<rule id=\"2\"><rule model_list=\"" + model + "-PRO\"/><pluginpath>plugins\\other.dat</pluginpath></rule></ldf>").getBytes(StandardCharsets.UTF_8));
            entry(zip, "plugins/standin.dat", PLUGIN);
            entry(zip, "plugins/other.dat", "other firmware".getBytes(StandardCharsets.UTF_8));
            // The configuration always names the connected model, whatever model the rules name.
            entry(zip, "config_files/standin.scncfg", String.format(CONFIGURATION, "STANDIN-BT").getBytes(StandardCharsets.UTF_8));
        }
        return smsPackage;
    }

    private void reconnect() throws IOException {
        // The session is ended first, then Robolectric's static Bluetooth device state is cleared
        // before pairing again, so a new socket is wired to the same StandInScanner and the
        // session reopens under the same id.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkTerminateCommunicationSession(id));
        ShadowBluetoothDevice.reset();
        Devices.pairBluetooth(standIn, Devices.ADDRESS, "Bluetooth scanner");
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(id));
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        // Each entry is closed before the next begins; entries use the stream's default deflate
        // compression.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
