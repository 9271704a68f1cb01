package JalmeRen;

import java.text.MessageFormat;

/** Builds a FunctionException whose message is formatted MessageFormat style ("{0}"). */
public class ErrorFactory {
    public static FunctionException create(Object context, String message, Object... args) {
        // Doubling quotes keeps apostrophes literal under MessageFormat: "Can't read {0}" with "x"
        // gives "Can't read x". Without args the message stays as it is.
        String text = args == null || args.length == 0 ? message : MessageFormat.format(message.replace("'", "''"), args);
        return new FunctionException(String.valueOf(context), text);
    }
}
