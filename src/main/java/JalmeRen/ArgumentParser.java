package JalmeRen;

import org.apache.commons.cli.DefaultParser;

/** Parses the remoting daemon's arguments against its options; an unknown option fails. */
public class ArgumentParser {
    public ArgumentParser() throws Exception {
    }

    public ParsedArguments parse(OptionList options, String[] arguments) throws Exception {
        return new ParsedArguments(new DefaultParser().parse(options.getOptions(), arguments));
    }
}
