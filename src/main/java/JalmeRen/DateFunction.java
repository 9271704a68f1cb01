/*
 * Builds a formatted date from three string parameters: parses them in order as year, month and
 * day integers and returns DateValue's formatted text, raising an ErrorFactory error for a wrong
 * count or an unparsable part.
 */
package JalmeRen;

public class DateFunction extends BaseFunction implements Function {
    @Override
    public String evaluate(String[] params) throws FunctionException {
        if (params.length != 3) {
            throw ErrorFactory.create(EvalContext.contextOf(this), "You must set three parameters.", new Object[0]);
        }
        int year = 0;
        int month = 0;
        int day = 0;
        // Each part is parsed separately so the error names the failing one, e.g. "10", "x", "3"
        // reports the month.
        try {
            year = Integer.parseInt(params[0]);
        }
        catch (Exception ex) {
            throw ErrorFactory.create(EvalContext.contextOf(this), "Year is not a valid value.", new Object[0]);
        }
        try {
            month = Integer.parseInt(params[1]);
        }
        catch (Exception ex) {
            throw ErrorFactory.create(EvalContext.contextOf(this), "Month is not a valid value.", new Object[0]);
        }
        try {
            day = Integer.parseInt(params[2]);
        }
        catch (Exception ex) {
            throw ErrorFactory.create(EvalContext.contextOf(this), "Day is not a valid value.", new Object[0]);
        }
        // Parsing checks no ranges, so month 13 or a negative day reaches DateValue unchanged.
        return new DateValue(year, month, day).format();
    }
}
