package unnamed;

/**
 * Phone-number normalisation: spaces, dashes, dots and parentheses are stripped, and what is left
 * must be an optional '+' and 7 to 15 digits.
 */
public final class PhoneNumbers {
    private PhoneNumbers() {
    }

    // Returns the normalised number, or null when it is not a usable number.
    public static String normalize(String raw) {
        if (raw == null) {
            return null;
        }
        String number = raw.replaceAll("[\\s\\-.()]", "");
        return number.matches("\\+?[0-9]{7,15}") ? number : null;
    }
}
