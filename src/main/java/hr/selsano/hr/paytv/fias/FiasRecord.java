package hr.selsano.hr.paytv.fias;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a set of two-character FIAS field codes parsed from one concatenated string and answers
 * case-insensitive membership queries.
 */
public class FiasRecord {
    private Set<String> fields = new HashSet<>();

    public FiasRecord(String f) {
        // "rnGNrn" gives {RN, GN}, since duplicates collapse; an odd length throws
        // StringIndexOutOfBoundsException on the last, incomplete pair.
        for (int i=0;i<f.length();i+=2) {
            fields.add(f.substring(i, i+2).toUpperCase());
        }
    }

    public Set<String> getFields() {
        return fields;
    }

    public Boolean hasField(String field){
        for(String f: fields) {
            if (f.equalsIgnoreCase(field)){
                return true;
            }
        }
        return false;
    }
}
