package internal.util.text.builder;

public class KeyPrefixes {

    /**
     * A builder that starts with the given text.
     */
    public static StringBuilder prefix(String text) {
        return new StringBuilder(text);
    }
}
