package JalmeRen;

import org.apache.commons.cli.CommandLine;

/** A parsed command line of the remoting daemon; options are named by their short or long name. */
public class ParsedArguments {
    private final CommandLine commandLine;

    ParsedArguments(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /** The option's value, or null when it was not given or has none. */
    public String getOptionValue(String name) throws Exception {
        return commandLine.getOptionValue(name);
    }

    public boolean hasOption(String name) throws Exception {
        return commandLine.hasOption(name);
    }
}
