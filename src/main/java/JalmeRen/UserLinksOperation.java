package JalmeRen;

public class UserLinksOperation implements OperationHandler {
    public UserLinksOperation() {
    }

    @Override
    public String getName() {
        return "UserLinksOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
