package JalmeRen;

public class GoalsOperation implements OperationHandler {
    public GoalsOperation() {
    }

    @Override
    public String getName() {
        return "GoalsOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
