package app.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

/** FieldNamingPolicy as Gson's FieldNamingStrategy, and FieldChecker. */
public class FieldNamingTest {
    static class Row {
        String someFieldName = "a";
        String URLValue = "b";
        String _private = "c";
    }

    private static String json(FieldNamingPolicy policy) {
        return new GsonBuilder().setFieldNamingStrategy(policy).create().toJson(new Row());
    }

    @Test
    public void eachPolicyNamesTheJsonFields() {
        assertEquals("{\"someFieldName\":\"a\",\"URLValue\":\"b\",\"_private\":\"c\"}", json(FieldNamingPolicy.IDENTITY));
        assertEquals("{\"SomeFieldName\":\"a\",\"URLValue\":\"b\",\"_Private\":\"c\"}", json(FieldNamingPolicy.UPPER_CAMEL_CASE));
        assertEquals("{\"Some Field Name\":\"a\",\"U R L Value\":\"b\",\"_Private\":\"c\"}", json(FieldNamingPolicy.UPPER_CAMEL_CASE_WITH_SPACES));
        assertEquals("{\"some_field_name\":\"a\",\"u_r_l_value\":\"b\",\"_private\":\"c\"}", json(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES));
        assertEquals("{\"some-field-name\":\"a\",\"u-r-l-value\":\"b\",\"_private\":\"c\"}", json(FieldNamingPolicy.LOWER_CASE_WITH_DASHES));

        Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Row row = gson.fromJson("{\"some_field_name\":\"x\",\"u_r_l_value\":\"y\"}", Row.class);
        assertEquals("x", row.someFieldName);
        assertEquals("y", row.URLValue);
    }

    @Test
    public void fieldCheckerRefusesANullField() throws Exception {
        new FieldChecker(Row.class.getDeclaredField("someFieldName"));
        assertThrows(NullPointerException.class, () -> new FieldChecker(null));
    }
}
