package JalmeRen;

public class ReportingOperation implements OperationHandler {
    public ReportingOperation() {
    }

    @Override
    public String getName() {
        return "ReportingOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
