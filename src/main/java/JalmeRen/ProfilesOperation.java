package JalmeRen;

public class ProfilesOperation implements OperationHandler {
    public ProfilesOperation() {
    }

    @Override
    public String getName() {
        return "ProfilesOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
