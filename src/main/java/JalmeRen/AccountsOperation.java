package JalmeRen;

public class AccountsOperation implements OperationHandler {
    public AccountsOperation() {
    }

    @Override
    public String getName() {
        return "AccountsOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
