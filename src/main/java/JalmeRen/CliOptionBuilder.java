package JalmeRen;

import org.apache.commons.cli.Option;

/** Builds one command-line option of the remoting daemon (a commons-cli Option) step by step. */
public class CliOptionBuilder {
    private final Option.Builder builder = Option.builder();

    public CliOptionBuilder() throws ApiException {
    }

    public CliOptionBuilder withLongOpt(String longName) throws ApiException {
        builder.longOpt(longName);
        return this;
    }

    public CliOptionBuilder withDescription(String description) throws ApiException {
        builder.desc(description);
        return this;
    }

    public CliOptionBuilder hasArg() throws ApiException {
        builder.hasArg();
        return this;
    }

    public CliOptionBuilder hasOptionalArg() throws ApiException {
        builder.optionalArg(true);
        return this;
    }

    public CliOptionBuilder withArgName(String argName) throws ApiException {
        builder.argName(argName);
        return this;
    }

    /** The option with only its long name. */
    public Object create() throws ApiException {
        return builder.build();
    }

    /** The option with the short name too; a null or empty short name gives only the long name. */
    public Object createWithShortName(String shortName) throws ApiException {
        if (!TextUtil.isEmpty(shortName)) {
            builder.option(shortName);
        }
        return builder.build();
    }
}
