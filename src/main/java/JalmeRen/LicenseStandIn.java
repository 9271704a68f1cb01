package JalmeRen;

/**
 * STAND-IN, NOT A LICENCE CHECK: it stands in for the product's licence installer that --license
 * names, which this project does not have. It asks for nothing and refuses every time: there is
 * no key, no licence file and no way past it.
 */
class LicenseStandIn {
    /** Always refuses. */
    static void install() throws ApiException {
        // Every call ends here, so --license always fails and nothing is installed.
        throw new ApiException("License", "No licence can be installed: this build has a licence stand-in that refuses every licence.");
    }
}
