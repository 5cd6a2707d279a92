/*
 * Checks FiasPacket's static parsing and formatting helpers against literal FIAS records:
 * splitting into fields, scaling posting amounts by decimal places, formatting amounts in minor
 * units, and joining date and time.
 */
package hr.selsano.hr.paytv.fias;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class FiasPacketTest {

    @Test
    void parseKeepsTwoLetterFieldsAndSkipsShorterOnes() {
        // "G#" is exactly two characters, so it becomes a key with an empty value, while the
        // one-letter "X" holds no full key and is left out of the fields.
        FiasPacket packet = FiasPacket.Parse("XR|RN101|G#|X|");
        assertEquals("XR", packet.getCmd());
        assertEquals("101", packet.getFields().get("RN"));
        assertEquals("", packet.getFields().get("G#"));
        assertFalse(packet.getFields().containsKey("X"));
    }

    @Test
    void postingAmountUsesDecimalPlaces() {
        FiasPacket packet = FiasPacket.Parse("PS|TA1250|");
        // TA1250 with 2 decimal places is 1250 / 10^2 = 12.50, and with 0 places it stays 1250; a
        // record without TA gives 0 instead of failing.
        assertEquals(12.50, packet.ParseTotalPostingAmmount(2), 1e-9);
        assertEquals(1250, packet.ParseTotalPostingAmmount(0), 1e-9);
        assertEquals(0.05, FiasPacket.Parse("PS|TA5|").ParseTotalPostingAmmount(2), 1e-9);
        assertEquals(0, FiasPacket.Parse("PS|RN1|").ParseTotalPostingAmmount(2), 1e-9);
    }

    @Test
    void formatAmountRoundsToWholeMinorUnits() {
        assertEquals("1475", FiasPacket.FormatAmmount(14.75, 2));
        // 0.1 + 0.2 is not exactly 0.3 in binary floating point, yet the output is still "30";
        // 12.6 with no decimals gives "13", so the value is rounded, not cut off.
        assertEquals("30", FiasPacket.FormatAmmount(0.1 + 0.2, 2));
        assertEquals("13", FiasPacket.FormatAmmount(12.6, 0));
    }

    @Test
    void dateTimeNeedsBothValidFields() throws Exception {
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20261217093005"),
                FiasPacket.Parse("PS|DA261217|TI093005|").ParseDateTime());
        // DA and TI are both needed, and a missing TI or non-digit values give null instead of an
        // exception.
        assertNull(FiasPacket.Parse("PS|DA261217|").ParseDateTime());
        assertNull(FiasPacket.Parse("PS|DAxx|TIyy|").ParseDateTime());
    }
}
