/*
 * Models one FIAS message as a command name plus a map of two-character field codes to values, and
 * converts between that form and the pipe-separated wire text. Parse builds a packet from the text
 * received between STX and ETX; toString, getBytes and getLrc rebuild the same text and its XOR
 * checksum for sending. The static dump helpers render raw bytes readably for logs. The remaining
 * helpers read the DA/TI timestamp and the TA amount, or format an amount back into TA digits.
 */
package hr.selsano.hr.paytv.fias;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ovo je implementacija FIAS paketa. Ako se objekt inicijalizira sa ctor() onda on ocekuje podatke od korisnika i
 * pise unutrasnje strukture podatka u FIAS nizove bitova; funkcija za pakiranje je getBytes.
 * Ako se objekt inicijalizira sa Parse() onda se puni podatcima primljenima od klijenta i moze se procitati sa
 * getCmd(), getBytes(), ...
 */

public class FiasPacket {
    /**
     * Framing bytes around each message; the encoder also sends ACK, NACK and ENQ on their own as
     * single-byte replies.
     */
    public static final byte STX = 2;			/* start of text */
    public static final byte ETX = 3;			/* end of text */
    public static final byte ENQ = 5;			/* enquiry */
    public static final byte ACK = 6;			/* acknowledge */
    public static final byte NACK = 21;			/* non-acknowledge */
    /**
     * ConcurrentHashMap rejects null keys and values, which is why Parse stores "" for a code with
     * no value. Its iteration order, not insertion order, decides the field order that toString
     * writes.
     */
    ConcurrentHashMap<String, String> fields = new ConcurrentHashMap<>();
    String cmd;
    boolean valid = false;

    public FiasPacket() {
        reset();
    }

    private void reset() {
        cmd = null;
        valid = false;
        fields.clear();
    }

    /* ************************************************ */
    /* ODAVDE SLIJEDE PARSIRANJE ZA TCP SERVERSKI DIO  */
    /* ************************************************ */
    public static FiasPacket Parse(String data) {
        // create the packet
        FiasPacket packet = new FiasPacket();
        packet.reset();

        // Example: "PS|RN101|XY|Z" gives command PS, RN mapped to "101" and XY mapped to ""; the
        // one-character part Z is dropped, and a repeated code keeps its last value. Splitting "|"
        // alone yields no parts, which the next check catches.
        String[] parts = data.split("\\|");

        if (parts.length < 1) {
            packet.setValid(false);
            return packet;
        }

        packet.setCmd(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].length() > 1) {
                if (parts[i].length() > 2) {
                    packet.getFields().put(parts[i].substring(0, 2), parts[i].substring(2));
                } else {
                    packet.getFields().put(parts[i].substring(0, 2), "");
                }
            }
        }
        // Any text that splits into at least one part is marked valid, even when the command part
        // is empty.
        packet.setValid(true);

        return packet;
    }

    /**
     * Funkcije
     * getCmd() / setCmd() - nazivi komandi u odvojenim funkcijama.
     * getBytes() - komanda u polju bytova.
     * getFields() - strukture polja u ConcurrentHashMap<key:vrijednost> za API korisniku
     */

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public ConcurrentHashMap<String, String> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        // Example: command PS with RN mapped to 101 gives "PS|RN101|", with every field followed
        // by a pipe. With no fields only the command is returned, or "" when the command is null
        // or empty.
        String packet;
        if (null == getCmd() || getCmd().isEmpty()) {
            packet = "";
        } else {
            packet = getCmd();
        }

        if (getFields().size() > 0) {
            packet += "|";
        }

        for (Map.Entry<String, String> field: getFields().entrySet()){
            packet += field.getKey();
            if (null != field.getValue() || !field.getValue().isEmpty()) {
                packet += field.getValue();
            }
            packet += "|";
        }

        return packet;
    }

    public byte[] getBytes() {
        // Encodes with the platform default charset; the encoder sends exactly these bytes between
        // STX and ETX.
        return toString().getBytes();
    }

    public byte getLrc() {
        // XOR of every payload byte, without STX or ETX, matching the running value the decoder
        // keeps. Because XOR ignores order, the map's field order does not change it. Example:
        // payload "AB" gives 0x41 ^ 0x42 = 0x03.
        byte lrc = 0;
        byte[] b = getBytes();
        for (int i=0;i<b.length;i++) {
            lrc = (byte) (lrc ^ b[i]);
        }
        return lrc;
    }

    public static String dump(byte b) {
        // Named control bytes print as tags, other bytes below 32 print as two hex digits in angle
        // brackets, and printable ASCII prints as itself. The & 0xff prints a negative Java byte
        // unsigned, so (byte) 0xC8 shows as <c8>.
        if (b < 32) {
            switch (b) {
                case 0x02: return "<STX>";
                case 0x03: return "<ETX>";
                case 0x05: return "<ENQ>";
                case 0x06: return "<ACK>";
                case 0x15: return "<NACK>";
                default:
                    return "<" + String.format("%02x", b&0xff) + ">";
            }
        } else if (b > 127) {
            return "<" + String.format("%02x", b&0xff) + ">";
        } else {
            return "" + (char) b;
        }
    }

    public static String dump(byte[] b) {
        String dumpStr = "";
        for (int i=0;i<b.length;i++) {
            dumpStr += dump(b[i]);
        }
        return dumpStr;
    }

    /* ************************************************** */
    /* ODAVDE SLIJEDE ZAJEDNICKE FUNKCIJE objekta         */
    /* ************************************************** */
    public Date ParseDateTime(){
        // DA supplies yyMMdd and TI supplies HHmmss, concatenated into twelve digits with a
        // two-digit year. A missing field, or text the pattern cannot parse, returns null rather
        // than throwing.
        SimpleDateFormat dateFormatFull = new SimpleDateFormat("yyMMddHHmmss");
        String date = getFields().get("DA");
        String time = getFields().get("TI");

        if (null == date) {
            return null;
        }

        if (null == time) {
            return null;
        }

        try {
            return dateFormatFull.parse(date + time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * TA holds the amount as digits with an implied decimal point, and decimalPlaces says how many
     * trailing digits are the fraction. With 2 places, "12345" becomes "123.45", "5" is padded to
     * "0.05" and "45" becomes "0.45". With 0 places TA is parsed as it is. A missing TA returns 0,
     * while non-numeric text throws NumberFormatException from parseDouble.
     */
    public double ParseTotalPostingAmmount(int decimalPlaces){
        String ta = getFields().get("TA"), ammount;

        if (null == ta)
            return 0.;

        if (decimalPlaces > 0) {
            if (ta.length() <= decimalPlaces) {
                ammount = "0.";
                for (int i = 0; i < decimalPlaces - ta.length(); i++) {
                    ammount += "0";
                }
                ammount += ta;
            } else {
                ammount = ta.substring(0, ta.length() - decimalPlaces) + "." + ta.substring(ta.length() - decimalPlaces);
            }
        } else {
            ammount = ta;
        }
        return Double.parseDouble(ammount);
    }

    /**
     * Inverse of ParseTotalPostingAmmount: rounds to decimalPlaces using US locale so the
     * separator is a dot, scales by 10^decimalPlaces and prints with no decimals. Example: 12.5
     * with 2 places gives "12.50", then 1250.0, then "1250".
     */
    public static String FormatAmmount(double ammount, int decimalPlaces){
        // The doubled percent escapes to a literal one, so 2 places builds the format "%.2f".
        String format = String.format(Locale.US, "%%.%df", decimalPlaces);
        String strAmmount = String.format(Locale.US, format, ammount);
        double a1 = Double.parseDouble(strAmmount);
        double multiply = Math.pow(10.d, decimalPlaces);
        double a2 = a1 * multiply;

        return String.format(Locale.US, "%.0f", a2).trim();
    }
}
