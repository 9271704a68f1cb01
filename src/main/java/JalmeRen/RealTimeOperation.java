package JalmeRen;

public class RealTimeOperation implements OperationHandler {
    public RealTimeOperation() {
    }

    @Override
    public String getName() {
        return "RealTimeOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
