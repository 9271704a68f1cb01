package JalmeRen;

public class UserActivityOperation implements OperationHandler {
    public UserActivityOperation() {
    }

    @Override
    public String getName() {
        return "UserActivityOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
