package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_FIRMWARE_UPDATE_EVENT;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInScanner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareAndConfigurationTest {

    private static final String CONFIGURATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<scannerconfig version=\"1.0\" app-version=\"1.0\"><plug-in build=\"1\">PLUGIN</plug-in><model>%s</model>"
            + "<rsm-attribute-batch-size>1</rsm-attribute-batch-size><rsm-attribute-exception-list>2</rsm-attribute-exception-list>"
            + "<attrib_list><attribute><id>1</id><datatype>F</datatype><value>1</value></attribute>"
            + "<attribute><id>2</id><datatype>F</datatype><value>1</value></attribute></attrib_list>"
            + "<extended_attrib_list><attribute><id>140</id><datatype>W</datatype><value>700</value></attribute></extended_attrib_list>"
            + "</scannerconfig>";

    private final StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", false);
    private final RecordedEvents events = new RecordedEvents();
    private final TestApp app = new TestApp();
    private SDKHandler sdk;
    private int id;

    @Before
    public void setUp() throws Exception {
        sdk = new SDKHandler(app);
        sdk.dcssdkSetDelegate(events);
        id = Devices.connectBluetooth(sdk, standIn);
    }

    private DCSSDK_RESULT run(DCSSDK_COMMAND_OPCODE opcode, String path) {
        return sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, "<inArgs><scannerID>" + id
                + "</scannerID><cmdArgs><arg-string>" + path + "</arg-string></cmdArgs></inArgs>", new StringBuilder(), id);
    }

    private File file(String name, byte[] content) throws IOException {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private String attributes() {
        StringBuilder outXml = new StringBuilder();
        sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_GET,
                "<inArgs><cmdArgs><arg-xml><attrib_list>1,2,140</attrib_list></arg-xml></cmdArgs></inArgs>", outXml, id);
        return outXml.toString();
    }

    @Test
    public void firmwareArrivesWholeAndInOrderWithItsEvents() throws Exception {
        byte[] firmware = new byte[1000];
        new Random(7).nextBytes(firmware);

        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE, file("fw.dat", firmware).getPath()));
        assertArrayEquals(firmware, standIn.flashed());
        FirmwareUpdateEvent start = (FirmwareUpdateEvent) events.await("firmware").detail;
        assertEquals(DCSSDK_FIRMWARE_UPDATE_EVENT.FIRMWARE_UPDATE_START, start.getEventType());
        assertEquals("STANDIN-BT", start.getScannerInfo().getScannerModel());
        FirmwareUpdateEvent event;
        do {
            event = (FirmwareUpdateEvent) events.await("firmware").detail;
        } while (event.getEventType() == DCSSDK_FIRMWARE_UPDATE_EVENT.FIRMWARE_UPDATE_PROGRESS);
        assertEquals(DCSSDK_FIRMWARE_UPDATE_EVENT.FIRMWARE_UPDATE_END, event.getEventType());
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, event.getStatus());
        assertEquals(start.getMaxRecords(), event.getCurrentRecord());

        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE, "/no/such/file"));
    }

    @Test
    public void configurationIsStoredOnlyWhenValidAndForThisModel() throws Exception {
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_INVALID_CONFIG_FILE, run(DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION,
                file("bad.scncfg", "<scannerconfig><model>".getBytes(StandardCharsets.UTF_8)).getPath()));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_INCOMPATIBLE_CONFIG_FILE, run(DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION,
                file("other.scncfg", String.format(CONFIGURATION, "OTHER-MODEL").getBytes(StandardCharsets.UTF_8)).getPath()));
        assertFalse(attributes().contains("<id>1</id>"));

        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION,
                file("good.scncfg", String.format(CONFIGURATION, "STANDIN-BT").getBytes(StandardCharsets.UTF_8)).getPath()));
        String stored = attributes();
        assertTrue(stored, stored.contains("<id>1</id><datatype>F</datatype><value>1</value>"));
        assertTrue(stored, stored.contains("<id>140</id><datatype>W</datatype><value>700</value>"));
        assertFalse(stored, stored.contains("<id>2</id>"));
        assertEquals(2, standIn.managementCommands().stream().filter(command -> command[2] == 6).count());
    }

    @Test
    public void smsPackageFlashesTheModelsPluginStartsItAndConfiguresTheScanner() throws Exception {
        byte[] plugin = "firmware for the stand-in".getBytes(StandardCharsets.UTF_8);
        File smsPackage = new File(app.getFilesDir(), "update.smspkg");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(smsPackage))) {
            entry(zip, "package.ldf", ("<ldf><rule id=\"1\"><rule model_list=\"OTHER-MODEL\"/><pluginpath>plugins\\other.dat</pluginpath></rule>"
                    + "<rule id=\"2\"><rule model_list=\"STANDIN-BT\"/><pluginpath>plugins\\standin.dat</pluginpath></rule></ldf>").getBytes(StandardCharsets.UTF_8));
            entry(zip, "plugins/other.dat", "other firmware".getBytes(StandardCharsets.UTF_8));
            entry(zip, "plugins/standin.dat", plugin);
            entry(zip, "config_files/standin.scncfg", String.format(CONFIGURATION, "STANDIN-BT").getBytes(StandardCharsets.UTF_8));
        }

        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_SMS_PACKAGE, Uri.fromFile(smsPackage).toString()));
        assertArrayEquals(plugin, standIn.flashed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(101, standIn.managementCommands().get(standIn.managementCommands().size() - 1)[2]);

        // The scanner restarts with the new firmware and comes back.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkTerminateCommunicationSession(id));
        ShadowBluetoothDevice.reset();
        Devices.pairBluetooth(standIn, Devices.ADDRESS, "Bluetooth scanner");
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(id));
        assertTrue(attributes().contains("<id>140</id><datatype>W</datatype><value>700</value>"));
        assertFalse(new File(app.getCacheDir(), com.zebra.barcode.sdk.sms.SmsPackageUpdateManager.ZEBRA_SMS_DIRECTORY).exists());
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
