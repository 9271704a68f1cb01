package JalmeRen;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/** The remoting daemon's command-line options (commons-cli Options). */
public class OptionList {
    private final Options options = new Options();

    public OptionList() throws ApiException {
    }

    /** Adds an option made by CliOptionBuilder. */
    public void add(Object option) throws ApiException {
        options.addOption((Option) option);
    }

    Options getOptions() {
        return options;
    }
}
