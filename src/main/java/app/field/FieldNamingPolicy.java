/*
 * Maps a field's Java name to the name Gson serializes, with each constant picking one scheme
 * built from two helpers. separateWords puts a separator before each uppercase letter after the
 * first character. capitalizeFirstLetter upper-cases the first letter and keeps any leading
 * non-letters. The lowercase policies split first and then lower-case the whole result with the
 * English locale, so the output does not change with the device locale.
 */
package app.field;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;
import java.util.Locale;

public enum FieldNamingPolicy implements FieldNamingStrategy {
    IDENTITY() {
        @Override
        public String translateName(final Field field) {
            return field.getName();
        }
    },
    UPPER_CAMEL_CASE() {
        @Override
        public String translateName(final Field field) {
            return FieldNamingPolicy.capitalizeFirstLetter(field.getName());
        }
    },
    UPPER_CAMEL_CASE_WITH_SPACES() {
        @Override
        public String translateName(final Field field) {
            // Splits first, then capitalizes, so "someName" becomes "some Name" and then "Some
            // Name".
            return FieldNamingPolicy.capitalizeFirstLetter(FieldNamingPolicy.separateWords(field.getName(), " "));
        }
    },
    LOWER_CASE_WITH_UNDERSCORES() {
        @Override
        public String translateName(final Field field) {
            // Example: "someFieldName" becomes "some_Field_Name", then "some_field_name".
            return FieldNamingPolicy.separateWords(field.getName(), "_").toLowerCase(Locale.ENGLISH);
        }
    },
    LOWER_CASE_WITH_DASHES() {
        @Override
        public String translateName(final Field field) {
            return FieldNamingPolicy.separateWords(field.getName(), "-").toLowerCase(Locale.ENGLISH);
        }
    };

    private static String withFirstChar(final char firstChar, final String name, final int offset) {
        // Returns just the character when the offset is past the end, so 'A' with "a" and offset 1
        // gives "A".
        return (offset < name.length()) ? firstChar + name.substring(offset) : String.valueOf(firstChar);
    }

    static String separateWords(final String name, final String separator) {
        final StringBuilder builder = new StringBuilder();
        int n = 0;
        while (n < name.length()) {
            final char ch = name.charAt(n);
            // No separator goes before the first character, so "URL" with "_" gives "U_R_L", with
            // no leading "_".
            if (Character.isUpperCase(ch) && builder.length() != 0) {
                builder.append(separator);
            }
            builder.append(ch);
            ++n;
        }
        return builder.toString();
    }

    static String capitalizeFirstLetter(String name) {
        final StringBuilder builder = new StringBuilder();
        int n = 0;
        char ch = name.charAt(n);
        // Copies leading non-letters unchanged: for "_foo" the builder holds "_", n is 1 and ch is
        // 'f', so the result is "_" plus "Foo", giving "_Foo".
        while (n < name.length() - 1 && !Character.isLetter(ch)) {
            builder.append(ch);
            ch = name.charAt(++n);
        }
        if (n == name.length()) {
            return builder.toString();
        }
        // If the first letter is already uppercase, the input is returned as it was.
        if (!Character.isUpperCase(ch)) {
            name = builder.append(withFirstChar(Character.toUpperCase(ch), name, n + 1)).toString();
        }
        return name;
    }
}
