package ch.daldano.common.label;

/**
 * A language known to the LabelManager: its number and its code (e.g. 1, "en").
 * Languages are ordered by their number.
 */
public class Language implements Comparable<Language> {

    private final Integer id;
    private final String code;

    public Language(Integer id, String code) {
        this.id = id;
        this.code = code;
    }

    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public int compareTo(Language other) {
        return id.compareTo(other.id);
    }
}
