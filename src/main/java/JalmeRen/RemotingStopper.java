package JalmeRen;

import org.apache.commons.cli.help.HelpFormatter;
import org.apache.commons.cli.help.TextHelpAppendable;

/** Prints the remoting daemon's usage and options when it stops at --help or a startup failure. */
public class RemotingStopper {
    public RemotingStopper() throws Exception {
    }

    public void printHelp(String program, OptionList options) throws Exception {
        TextHelpAppendable text = new TextHelpAppendable(System.out);
        text.setMaxWidth(100);
        HelpFormatter.builder().setHelpAppendable(text).setShowSince(false).get()
                .printHelp(program, null, options.getOptions(), null, true);
    }
}
