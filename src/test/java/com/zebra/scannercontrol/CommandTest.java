package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInScanner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    private final StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", false);
    private SDKHandler sdk;
    private int id;

    @Before
    public void setUp() throws Exception {
        sdk = new SDKHandler(new TestApp());
        id = Devices.connectBluetooth(sdk, standIn);
    }

    private DCSSDK_RESULT run(DCSSDK_COMMAND_OPCODE opcode, String cmdArgs, StringBuilder outXml) {
        return sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode,
                "<inArgs><scannerID>" + id + "</scannerID><cmdArgs>" + cmdArgs + "</cmdArgs></inArgs>", outXml, id);
    }

    private static String attribute(int id, char type, String value) {
        // The same shape that outXml uses for each attribute, so expected answers can be built
        // from it.
        return "<attribute><id>" + id + "</id><datatype>" + type + "</datatype><value>" + value + "</value></attribute>";
    }

    @Test
    public void attributesAreReadStoredAndReadBack() {
        StringBuilder outXml = new StringBuilder();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_GET, "<arg-xml><attrib_list>533,534</attrib_list></arg-xml>", outXml));
        // The answer echoes the scanner id and lists the attributes in the order asked.
        assertEquals("<outArgs><scannerID>" + id + "</scannerID><arg-xml><attrib_list>" + attribute(533, 'S', "STANDIN-BT")
                + attribute(534, 'S', "S1234") + "</attrib_list></arg-xml></outArgs>", outXml.toString());

        // More attributes than one packet asks for are asked for in as many commands as needed.
        StringBuilder many = new StringBuilder("533");
        // 202 ids in all: 533, 1000 to 1199, then 534.
        for (int attributeId = 1000; attributeId < 1200; attributeId++) {
            many.append(',').append(attributeId);
        }
        int commands = standIn.managementCommands().size();
        outXml.setLength(0);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_GET, "<arg-xml><attrib_list>" + many + ",534</attrib_list></arg-xml>", outXml));
        assertTrue(outXml.toString(), outXml.toString().contains(attribute(533, 'S', "STANDIN-BT") + attribute(534, 'S', "S1234")));
        // Two commands are enough whenever each takes between 101 and 201 ids, as at the default
        // packet size, where each takes 118.
        assertEquals(commands + 2, standIn.managementCommands().size());

        // Null outXml is accepted for commands whose answer is not read.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_STORE,
                "<arg-xml><attrib_list>" + attribute(1, 'F', "1") + attribute(140, 'W', "1000") + attribute(30, 'S', "A&amp;B")
                        + "</attrib_list></arg-xml>", null));
        outXml.setLength(0);
        // A space-separated list is accepted as well as a comma-separated one.
        run(DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_GET, "<arg-xml><attrib_list>1 140 30</attrib_list></arg-xml>", outXml);
        // The stored values read back unchanged, and the ampersand stays escaped in the output.
        assertTrue(outXml.toString(), outXml.toString().contains(attribute(1, 'F', "1") + attribute(140, 'W', "1000") + attribute(30, 'S', "A&amp;B")));
    }

    @Test
    public void actionsAndDirectCommandsSendTheTransportsFrames() throws InterruptedException {
        // Each command with the opcode (and first data byte) of the SSI frame it sends.
        Object[][] commands = {
                {DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, "<arg-int>1</arg-int>", 0xE6, 1},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, "<arg-int>43</arg-int>", 0xE7, 1},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_PULL_TRIGGER, "", 0xE4, null},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_RELEASE_TRIGGER, "", 0xE5, null},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_AIM_ON, "", 0xC5, null},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_AIM_OFF, "", 0xC4, null},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_SCAN_ENABLE, "", 0xE9, null},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_SCAN_DISABLE, "", 0xEA, null},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_IMAGE_MODE, "", 0xF7, 1},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_BARCODE_MODE, "", 0xF7, 0},
                {DCSSDK_COMMAND_OPCODE.DCSSDK_VIBRATION_FEEDBACK, "", 0xCA, null}};
        for (Object[] command : commands) {
            int sent = standIn.frames().size();
            assertEquals(command[0].toString(), DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run((DCSSDK_COMMAND_OPCODE) command[0], (String) command[1], null));
            byte[] frame = frameAfter(sent);
            // frame[1] is the SSI opcode and frame[4] the first data byte.
            assertEquals(command[0].toString(), command[2], frame[1] & 0xFF);
            if (command[3] != null) {
                assertEquals(command[0].toString(), command[3], (int) frame[4]);
            }
        }

        // An action sent as a management command and the same attribute set take one encoding.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, "<arg-int>30</arg-int>", null));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_SET,
                "<arg-xml><attrib_list>" + attribute(6000, 'X', "30") + "</attrib_list></arg-xml>", null));
        List<byte[]> payloads = standIn.managementCommands();
        // The first four bytes follow managementPayload, with length 9, opcode 5 and status 0;
        // 0x17 0x70 is 6000, the attribute id.
        byte[] expected = {0, 9, 5, 0, 0x17, 0x70, 0x58, 30, 0};
        assertArrayEquals(expected, payloads.get(payloads.size() - 2));
        assertArrayEquals(expected, payloads.get(payloads.size() - 1));
    }

    /**
     * The first frame the stand-in got after the given number of frames, once it has read it.
     */
    private byte[] frameAfter(int sent) throws InterruptedException {
        // Polls up to 100 times 20 ms, about two seconds; if nothing arrives, get(sent) throws
        // IndexOutOfBoundsException.
        for (int wait = 0; standIn.frames().size() <= sent && wait < 100; wait++) {
            Thread.sleep(20);
        }
        return standIn.frames().get(sent);
    }

    @Test
    public void badCommandsAreRefused() {
        // Unfinished XML is refused before anything is sent.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS, sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(
                DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_GET, "<inArgs><cmdArgs>", new StringBuilder(), id));
        // A datatype 'W' attribute whose value is not a number is refused too.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_SET,
                "<arg-xml><attrib_list>" + attribute(1, 'W', "many") + "</attrib_list></arg-xml>", null));
        // Video mode is refused as not supported for this scanner.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED, run(DCSSDK_COMMAND_OPCODE.DCSSDK_VIDEO_MODE, "", null));
        // An id that no scanner has gives not available, which is different from not active.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE, sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(
                DCSSDK_COMMAND_OPCODE.DCSSDK_AIM_ON, "<inArgs/>", null, id + 100));

        sdk.dcssdkTerminateCommunicationSession(id);
        // After the session ends, the same scanner is known but not active.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE, run(DCSSDK_COMMAND_OPCODE.DCSSDK_AIM_ON, "", null));
    }
}
