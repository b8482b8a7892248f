/*
 * Checks the 64-byte packet that ProtocolUtility builds and parses. It is laid out as a 16-byte
 * GUID, single bytes and shorts, two ints in big-endian order, a 6-byte MAC, a short and a 24-byte
 * payload. packet gives every fixed field a distinct value, so a field written at the wrong offset
 * shows up. The parsers keep what they read in static state that the getters return, so each parse
 * call must come before the getters that read its fields.
 */
package com.galdador.android.usecuappsp.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The 64-byte packet rules that every socket command rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolUtilityTest {
    private static final byte[] GUID = ProtocolUtility.guidString2ByteArray("00112233-4455-6677-8899-aabbccddeeff");
    private static final byte[] MAC = ProtocolUtility.parseMacAddress("0a:1b:2c:3d:4e:ff");

    /**
     * Only the command, result code, payload length and payload vary between tests.
     */
    private static byte[] packet(short command, short resCode, short payLen, byte[] payload) {
        return ProtocolUtility.setProtocolData(GUID, (short) 1, (short) 40, command, resCode, payLen,
                (short) 0x0102, 0x01020304, 0x0A0B0C0D, MAC, (short) 0x7F80, payload);
    }

    @Test
    public void fieldsLandAtTheirOffsetsBigEndian() {
        byte[] payload = new byte[24];
        payload[0] = 2;
        payload[23] = 9;
        byte[] p = packet((short) 10, (short) 3, (short) 0x1234, payload);

        assertEquals(64, p.length);
        assertArrayEquals(GUID, Arrays.copyOfRange(p, 0, 16));
        // Offsets 16 to 23 hold 1 and 40, then command 10 and result 3 as single bytes, then the
        // shorts 0x1234 and 0x0102 with the high byte first.
        assertArrayEquals(new byte[] {1, 40, 10, 3, 0x12, 0x34, 1, 2}, Arrays.copyOfRange(p, 16, 24));
        // The two ints fill offsets 24 to 31, each most significant byte first.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 0x0A, 0x0B, 0x0C, 0x0D}, Arrays.copyOfRange(p, 24, 32));
        assertArrayEquals(MAC, Arrays.copyOfRange(p, 32, 38));
        assertArrayEquals(new byte[] {0x7F, (byte) 0x80}, Arrays.copyOfRange(p, 38, 40));
        assertArrayEquals(payload, Arrays.copyOfRange(p, 40, 64));
    }

    @Test
    public void eachPacketIsAFreshBufferAndOnlyTheLowByteOfAByteFieldIsKept() {
        byte[] first = packet((short) 1, (short) 0, (short) 0, new byte[24]);
        // 0x12C (300) does not fit in a byte, so only 0x2C is stored at offset 18.
        byte[] second = packet((short) 0x12C, (short) 0, (short) 0, new byte[24]);

        assertNotSame(first, second);
        assertEquals(1, first[18]);
        assertEquals(0x2C, second[18]);
    }

    @Test
    public void theParsersReadBackWhatWasWritten() {
        byte[] payload = new byte[24];
        payload[0] = 3;
        byte[] p = packet((short) 2, (short) 1, (short) 1, payload);
        // Writing 0xFF over the result code shows it reads back as a signed byte, giving -1.
        p[19] = (byte) 0xFF;

        ProtocolUtility.parserInputGuidData(p);
        ProtocolUtility.parserInputMacAddressData(p);
        ProtocolUtility.parserInputData(p);
        ProtocolUtility.parserInputPayLoadData(p);

        assertArrayEquals(GUID, ProtocolUtility.getGUIDData());
        assertArrayEquals(MAC, ProtocolUtility.getMACAddressData());
        assertEquals(2, ProtocolUtility.getCommandData());
        assertEquals(-1, ProtocolUtility.getResCodeData());
        assertEquals(0x01020304, ProtocolUtility.getSequenceData());
        assertEquals(0x0A0B0C0D, ProtocolUtility.getTotalData());
        assertEquals(1, ProtocolUtility.getPayLoadLen());
        assertArrayEquals(payload, ProtocolUtility.getPayLoadData());
    }

    @Test
    public void macAndGuidConversions() throws Exception {
        assertArrayEquals(new byte[] {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, (byte) 0xFF}, MAC);
        // Upper-case input comes back as lower-case, colon-separated text.
        assertEquals("0a:1b:2c:3d:4e:ff", ProtocolUtility.transformMacAddressFormat(ProtocolUtility.parseMacAddress("0A:1B:2C:3D:4E:FF")));
        assertEquals("00112233445566778899aabbccddeeff", ProtocolUtility.getHexString(GUID));
        assertEquals("", ProtocolUtility.transformMacAddressFormat(new byte[0]));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMalformedGuidIsRefused() {
        // A string that is not in GUID form is rejected with IllegalArgumentException.
        ProtocolUtility.guidString2ByteArray("not-a-guid");
    }
}
