package JalmeRen;

public class AccountSummariesOperation implements OperationHandler {
    public AccountSummariesOperation() {
    }

    @Override
    public String getName() {
        return "AccountSummariesOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
