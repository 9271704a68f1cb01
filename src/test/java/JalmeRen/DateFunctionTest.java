/*
 * Checks that DateFunction turns year, month and day strings into a yyyy-MM-dd date and that each
 * wrong input fails with a message naming it.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DateFunctionTest {
    private final DateFunction date = new DateFunction();

    @Test
    void threePartsGiveTheDate() throws Exception {
        // Month 1 is padded to 01 in the result.
        assertEquals("2024-01-31", date.evaluate(new String[] { "2024", "1", "31" }));
    }

    @Test
    void eachBadInputHasItsOwnError() {
        assertEquals("You must set three parameters.",
                assertThrows(FunctionException.class, () -> date.evaluate(new String[] { "2024", "1" })).getMessage());
        assertEquals("Year is not a valid value.",
                assertThrows(FunctionException.class, () -> date.evaluate(new String[] { "x", "1", "2" })).getMessage());
        // An empty month and a null day each count as not valid.
        assertEquals("Month is not a valid value.",
                assertThrows(FunctionException.class, () -> date.evaluate(new String[] { "2024", "", "2" })).getMessage());
        assertEquals("Day is not a valid value.",
                assertThrows(FunctionException.class, () -> date.evaluate(new String[] { "2024", "1", null })).getMessage());
    }
}
